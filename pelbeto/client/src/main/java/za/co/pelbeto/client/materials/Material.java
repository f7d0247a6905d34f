package za.co.pelbeto.client.materials;

import lombok.Getter;
import lombok.Setter;
import za.co.pelbeto.client.JsonBean;

import java.util.UUID;

/**
 * A packing material (box, punnet, label) with the image the graders show for it.
 */
@JsonBean
@Getter
@Setter
public class Material<J extends Material<J>> {
    private UUID id;
    private String name;
    private UUID materialCategoryId;
    private UUID imageId;
    private MaterialImage<?> images;
}
