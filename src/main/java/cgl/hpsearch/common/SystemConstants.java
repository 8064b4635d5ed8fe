package cgl.hpsearch.common;

/**
 * Marker interface of the system's classes.
 */
public interface SystemConstants {
}
