package app.comments;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class UserProfile {
	private String name = "Vasja Pupkin";
	private String email = "";
	private CharSequence bio = "";
	/**
	 * A fresh profile has enabled off but autoSync on, so anyEnabled() is already true.
	 */
	private SyncFlags syncFlags = new SyncFlags(false, true);
	/** The replies of a top comment. */
	private List<UserProfile> items;

	public UserProfile() {
		// Empty item list
		this.items = CollectionsKt.emptyList();
	}

	public final String getName() {
		return this.name;
	}

	public final String getEmail() {
		return this.email;
	}

	public final CharSequence getBio() {
		return this.bio;
	}

	public final SyncFlags getSyncFlags() {
		return this.syncFlags;
	}

	public final void setName(String name) {
		Intrinsics.checkNotNullParameter(name, "<set-?>");
		this.name = name;
	}

	public final void setEmail(String email) {
		Intrinsics.checkNotNullParameter(email, "<set-?>");
		this.email = email;
	}

	/**
	 * Null is rejected, like every setter here.
	 */
	public final void setBio(CharSequence bio) {
		Intrinsics.checkNotNullParameter(bio, "<set-?>");
		this.bio = bio;
	}

	public final void setSyncFlags(SyncFlags syncFlags) {
		Intrinsics.checkNotNullParameter(syncFlags, "<set-?>");
		this.syncFlags = syncFlags;
	}

	public final List<UserProfile> getItems() {
		return this.items;
	}

	public final void setItems(List<UserProfile> list) {
		Intrinsics.checkNotNullParameter(list, "<set-?>");
		this.items = list;
	}
}
