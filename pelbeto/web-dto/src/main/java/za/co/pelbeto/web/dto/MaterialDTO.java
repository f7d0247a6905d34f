package za.co.pelbeto.web.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A packing material with its image flattened in: image id, checksums, size, image (file) number, extension and the
 * number of graders still missing the image (required).
 */
@Getter
@Setter
public class MaterialDTO
{
    private String id;
    private String name;
    private String materialCategoryId;
    private String imageId;
    private int checksum;
    private int originalFileChecksum;
    private int size;
    private int file;
    private String extension;
    private int required;
}
