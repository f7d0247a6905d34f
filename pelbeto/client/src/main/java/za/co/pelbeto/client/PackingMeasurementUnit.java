package za.co.pelbeto.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.UncheckedIOException;
import java.time.OffsetDateTime;
import java.util.UUID;

/**
 * One measurement from a grader: a count of units and their kg for a pack instruction (scale or barcode), or waste.
 * Negative values take an earlier measurement back out of the totals.
 */
@JsonBean
@Getter
@Setter
@NoArgsConstructor
public class PackingMeasurementUnit {
    private UUID id;
    private Integer stationNumber;
    @KeepOffset
    private OffsetDateTime createdDate;
    private double kgs;
    private int count;
    private Double runningKgs;
    private Integer runningCount;
    private Integer packInstructionFileNumber;
    private boolean barcode;
    private boolean waste;
    private int lockouts;
    private double ekwCount;
    private double bonusEkw;
    private double bonusCents;
    /** The grader message the unit was read from. */
    private String message;

    public PackingMeasurementUnit(String message) {
        this.message = message;
    }

    /** A unit with no count and no kg records nothing. */
    public boolean isEmpty() {
        return count == 0 && kgs == 0;
    }

    public String toJson(boolean pretty) {
        ObjectMapper mapper = IJsonRepresentation.getObjectMapper();
        try {
            return pretty ? mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this) : mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
