package coldfusion.cloud;

/**
 * Stand-in for the host server's CloudService: the marker type of a cloud service handle.
 */
public interface CloudService {
}
