package unnamed;

/**
 * MailScreenHandler's own name for itself in its list and reply commands: MailController.instance
 * reaches MailScreenHandler's members.
 */
public final class MailController extends MailScreenHandler {

    private MailController() {
    }
}
