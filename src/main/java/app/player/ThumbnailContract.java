package app.player;

/**
 * The presenter of the start video's thumbnail; it shows the thumbnail when it is built.
 */
public interface ThumbnailContract {
}
