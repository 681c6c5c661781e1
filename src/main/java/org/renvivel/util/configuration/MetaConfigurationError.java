package org.renvivel.util.configuration;

/**
 * Thrown when a meta configuration cannot be read or does not follow the format described in
 * {@link Configuration}. A meta configuration is part of the program itself, so this is an error
 * of the build rather than of the user's input.
 */
public class MetaConfigurationError extends Error {

    /**
     * Extending Error lets any method throw this without declaring it, and catch (Exception)
     * blocks pass it on to the caller.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message  what is wrong with the meta configuration
     */
    public MetaConfigurationError(String message) {
        super(message);
    }

    /**
     * @param message  what is wrong with the meta configuration
     * @param cause    the exception that made it unreadable
     */
    public MetaConfigurationError(String message, Throwable cause) {
        super(message, cause);
    }
}
