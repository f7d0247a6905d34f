package za.co.pelbeto.client.packinstruction;

import lombok.Getter;
import lombok.Setter;
import za.co.pelbeto.client.JsonBean;

/**
 * An intake block: the pack instruction file number an intake station records its product under.
 */
@JsonBean
@Getter
@Setter
public class Block {
    private Integer fileNumber;
}
