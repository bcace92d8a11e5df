/*
 * Holds one channel of a buddy: its type, buddy id, name and address, with a copying constructor
 * and a field-by-field equality test.
 */
package cn.obvira.data;

import android.text.TextUtils;

import cn.m15.isms.util.NumberUtils;

/**
 * PlusChannel Types
 */
public final class Channel {
	public static final String CHANNEL_NAMES[] = { "NO TYPE", "SMS", "MMS",
			"iChat", "fetion" };

	public long buddyId;
	public String name = "";
	public String address = "";
	public int plusType;

	public Channel() {
	}

	public Channel(Channel data) {
		this.plusType = data.plusType;
		this.buddyId = data.buddyId;
		this.name = data.name;
		this.address = data.address;
		// When a type-4 channel is copied, its name is blanked if it only repeats the address
		// after NumberUtils.stripSipUri.
		if (plusType == 4
				&& TextUtils.equals(this.name, NumberUtils.stripSipUri(this.address))) {
			this.name = "";
		}
	}

	/**
	 * This overloads rather than overrides Object.equals, so collections that call equals(Object)
	 * still compare channels by identity.
	 */
	public final boolean equals(Channel b) {
		return b.plusType == this.plusType && b.buddyId == this.buddyId
				&& TextUtils.equals(name, b.name)
				&& TextUtils.equals(address, b.address);
	}
}
