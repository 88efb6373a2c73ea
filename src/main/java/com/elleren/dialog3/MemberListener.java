package com.elleren.dialog3;

/**
 * DialogMember.notifyListener calls this with the member's current active state.
 */
public interface MemberListener {
	void onChanged(boolean isActive);
}
