package za.co.pelbeto.client.packinstruction;

import za.co.pelbeto.client.materials.Material;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * One of a pack instruction's three packing material slots; setting the material sets it on the instruction.
 */
public class PackingMaterial {
    private final Supplier<Material<?>> getter;
    private final Consumer<Material<?>> setter;

    PackingMaterial(Supplier<Material<?>> getter, Consumer<Material<?>> setter) {
        this.getter = getter;
        this.setter = setter;
    }

    public Material<?> getMaterial() {
        return getter.get();
    }

    public void setMaterial(Material<?> material) {
        setter.accept(material);
    }
}
