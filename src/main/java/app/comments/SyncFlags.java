package app.comments;

public final class SyncFlags {
	private boolean enabled;
	private boolean autoSync;

	public SyncFlags(boolean enabled, boolean autoSync) {
		this.enabled = enabled;
		this.autoSync = autoSync;
	}

	/**
	 * True if either flag is set; autoSync has no setter, so only the constructor decides it.
	 */
	public final boolean anyEnabled() {
		return this.enabled || this.autoSync;
	}

	public final boolean getAutoSync() {
		return this.autoSync;
	}

	public final boolean getEnabled() {
		return this.enabled;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
