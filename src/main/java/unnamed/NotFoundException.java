package unnamed;

/**
 * Thrown to indicate that no storage with the specified name is found.
 */
public final class NotFoundException extends StorageException {

	public NotFoundException(String reason) {
		super(reason);
	}

	/**
	 * Builds the exception without a reason message.
	 */
	public NotFoundException(){
	}

}
