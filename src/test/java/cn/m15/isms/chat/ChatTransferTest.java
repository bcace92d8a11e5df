/*
 * Connects the app, then has the peer send a chat message carrying a TransferExtension under
 * packet id "t-1". count() polls for rows whose ext_info is "t-1", and the stored row's
 * attachment_id leads to the part row that is checked last.
 */
package cn.m15.isms.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.provider.PartUris;
import cn.m15.isms.xmpp.TransferExtension;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A file sent by a buddy arrives as a message with a part naming the file server's id. */
@RunWith(RobolectricTestRunner.class)
public class ChatTransferTest extends ChatSupport {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Waiting for exactly 1 means one row was stored for the packet.
	 */
	private int count() {
		Cursor c = app.getContentResolver().query(MessageContract.CONTENT_URI, null, "ext_info=?", new String[] { "t-1" }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void receivedFileIsStoredWithItsResourceId() throws Exception {
		connectApp(app);
		peer = ChatSupport.peer(ChatSupport.PEER, "secret2");

		Message file = new Message(ChatSupport.APP + "@im.chat.example", Message.Type.chat);
		// The packet id becomes the row's ext_info, the key for both lookups.
		file.setPacketID("t-1");
		TransferExtension transfer = new TransferExtension();
		transfer.setType("image");
		transfer.setUuid("f42");
		transfer.setName("beach.png");
		file.addExtension(transfer);
		peer.sendPacket(file);
		assertTrue(ChatSupport.waitFor(20, () -> count() == 1));

		Cursor c = app.getContentResolver().query(MessageContract.CONTENT_URI, new String[] { "attachment_id", "address", "type" },
				"ext_info=?", new String[] { "t-1" }, null);
		c.moveToFirst();
		// attachment_id is the _id of the part row queried below.
		long part = c.getLong(0);
		assertEquals(ChatSupport.PEER, c.getString(1));
		assertEquals(1, c.getInt(2));
		c.close();
		Cursor p = app.getContentResolver().query(PartUris.CONTENT_URI, new String[] { "resource_id", "filename", "mime_type" },
				"_id=?", new String[] { String.valueOf(part) }, null);
		assertTrue(p.moveToFirst());
		assertEquals("f42", p.getString(0));
		assertEquals("beach.png", p.getString(1));
		// The extension's type is only "image", so the "png" subtype can come only from the file
		// name.
		assertEquals("image/png", p.getString(2));
		p.close();
	}
}
