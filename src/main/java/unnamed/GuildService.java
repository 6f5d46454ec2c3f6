package unnamed;

/**
 * GameController's name for {@link MainFrameHandler}: its GuildService.instance and static calls
 * reach MainFrameHandler's members.
 */
public final class GuildService extends MainFrameHandler {

    private GuildService() {
    }
}
