package za.co.pelbeto.client.packinstruction;

import lombok.Getter;
import lombok.Setter;
import za.co.pelbeto.client.JsonBean;

/**
 * The blocks of an intake station's five product slots (any may be empty).
 */
@JsonBean
@Getter
@Setter
public class BlockGroup {
    private Block block1;
    private Block block2;
    private Block block3;
    private Block block4;
    private Block block5;
}
