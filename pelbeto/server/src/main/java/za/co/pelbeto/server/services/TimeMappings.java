package za.co.pelbeto.server.services;

/**
 * Marks the classes that turn session results into time-bucketed chart data. It declares nothing, so implementors
 * keep their own helpers at any access level.
 */
public interface TimeMappings {
}
