package md.cts.moldsign.msccm.models;

/**
 * What a worker run under a ProgressBarDialog ends with: a message and its JOptionPane message type.
 */
public class ProgressBarModel {

	private final String message;
	private final int type;

	public ProgressBarModel(String message, int type) {
		this.message = message;
		this.type = type;
	}

	public String getMessage() {
		return message;
	}

	public int getType() {
		return type;
	}
}
