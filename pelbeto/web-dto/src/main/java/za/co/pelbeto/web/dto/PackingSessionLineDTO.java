package za.co.pelbeto.web.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A session line as listed to the web client. Two line DTOs are equal when they carry the same line id; without an id
 * a DTO equals only itself.
 */
@Getter
@Setter
public class PackingSessionLineDTO
{
    /**
     * The line's UUID as text.
     */
    private String id;
    private String name;

    @Override
    public boolean equals(Object o)
    {
        return this == o || id != null && o instanceof PackingSessionLineDTO other && id.equals(other.id);
    }

    @Override
    public int hashCode()
    {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
