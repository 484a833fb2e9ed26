/*
 * Mutable holder for a name, a hex string, text, a SyncFlags and a list of nested UserProfile
 * replies, so profiles can form a tree. Each setter rejects null through Kotlin's parameter check,
 * so every field stays non-null after construction.
 */
package app.comments;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class UserProfile {
	private String name = "Vasja Pupkin";
	private String commentHex = "";
	private CharSequence text = "";
	/**
	 * A fresh profile is not deletable but reportable, so hasActions() is already true.
	 */
	private SyncFlags syncFlags = new SyncFlags(false, true);
	/** The replies of a top comment. */
	private List<UserProfile> replies;

	/**
	 * Kotlin's emptyList is read-only, so replies are added by passing a new list to setReplies
	 * rather than by changing the list from getReplies().
	 */
	public UserProfile() {
		// Empty item list
		this.replies = CollectionsKt.emptyList();
	}

	public final String getName() {
		return this.name;
	}

	public final String getCommentHex() {
		return this.commentHex;
	}

	public final CharSequence getText() {
		return this.text;
	}

	/**
	 * Returns the live flags object, so calling setDeletable on it changes this profile without
	 * calling setSyncFlags.
	 */
	public final SyncFlags getSyncFlags() {
		return this.syncFlags;
	}

	public final void setName(String name) {
		Intrinsics.checkNotNullParameter(name, "<set-?>");
		this.name = name;
	}

	public final void setCommentHex(String commentHex) {
		Intrinsics.checkNotNullParameter(commentHex, "<set-?>");
		this.commentHex = commentHex;
	}

	public final void setText(CharSequence text) {
		Intrinsics.checkNotNullParameter(text, "<set-?>");
		this.text = text;
	}

	public final void setSyncFlags(SyncFlags syncFlags) {
		Intrinsics.checkNotNullParameter(syncFlags, "<set-?>");
		this.syncFlags = syncFlags;
	}

	public final List<UserProfile> getReplies() {
		return this.replies;
	}

	public final void setReplies(List<UserProfile> replies) {
		Intrinsics.checkNotNullParameter(replies, "<set-?>");
		this.replies = replies;
	}
}
