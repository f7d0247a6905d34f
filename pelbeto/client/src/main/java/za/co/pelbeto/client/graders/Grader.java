package za.co.pelbeto.client.graders;

import lombok.Getter;
import lombok.Setter;
import za.co.pelbeto.client.JsonBean;

import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;

/**
 * A grader in a packing shed. Graders are numbered from 1 and feed the station numbered one lower. Two graders
 * with the same number are the same grader (equality and ordering).
 */
@JsonBean
@Getter
@Setter
public class Grader implements Comparable<Grader> {
    private static final Comparator<Grader> ORDER = Comparator.comparing(Grader::getGraderNumber,
            Comparator.nullsFirst(Comparator.naturalOrder()));

    private UUID id;
    private Integer graderNumber;
    private boolean enabled;
    private boolean selected;
    private GraderStatus status;

    public Grader setId(UUID id) {
        this.id = id;
        return this;
    }

    /** The station this grader feeds: grader 1 feeds station 0. */
    public Integer getStationNumber() {
        return graderNumber == null ? null : graderNumber - 1;
    }

    public String getStationShortName() {
        return String.valueOf(graderNumber);
    }

    public String getStationFullName() {
        return "Station " + graderNumber;
    }

    @Override
    public int compareTo(Grader other) {
        return ORDER.compare(this, other);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Grader g && Objects.equals(graderNumber, g.graderNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(graderNumber);
    }
}
