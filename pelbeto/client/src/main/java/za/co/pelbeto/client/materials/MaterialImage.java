package za.co.pelbeto.client.materials;

import lombok.Getter;
import lombok.Setter;
import za.co.pelbeto.client.JsonBean;

import java.util.UUID;

/**
 * The image file of a material, stored on the graders under its image number.
 */
@JsonBean
@Getter
@Setter
public class MaterialImage<J extends MaterialImage<J>> {
    private UUID id;
    private Integer checksum;
    private Integer originalFileChecksum;
    private Integer fileSize;
    private Integer imageNumber;
    private String extension;
    /** How many graders still lack the image. */
    private int missingGraders;
}
