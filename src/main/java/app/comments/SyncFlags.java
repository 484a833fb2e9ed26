package app.comments;

public final class SyncFlags {
	private boolean deletable;
	private boolean reportable;

	public SyncFlags(boolean deletable, boolean reportable) {
		this.deletable = deletable;
		this.reportable = reportable;
	}

	/**
	 * True if either flag is set; reportable has no setter, so only the constructor decides it.
	 */
	public final boolean hasActions() {
		return this.deletable || this.reportable;
	}

	public final boolean getReportable() {
		return this.reportable;
	}

	public final boolean getDeletable() {
		return this.deletable;
	}

	public final void setDeletable(boolean deletable) {
		this.deletable = deletable;
	}
}
