package obverix.omlib.service.util;

/**
 * Work to run against a bound service.
 */
public interface ServiceRunnable<T> {
    void run(T service);
}
