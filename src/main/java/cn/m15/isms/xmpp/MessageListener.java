/*
 * Handles each incoming chat packet in a fixed order and stops at the first kind that matches: a
 * status receipt, a game invitation, a bot reply, a file transfer, a text body, and last an
 * unknown chat message. Every packet, even an error, first refreshes owner.lastPresenceTime, which
 * the heartbeat uses to judge whether the link is alive. Texts and files are saved through
 * owner.saveIncomingMessage and answered with a received receipt. Receipts update our own rows and
 * remove them from MessageResender's pending messages.
 */
package cn.m15.isms.xmpp;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.m15.isms.activity.MoraGameRequestActivity;
import cn.m15.isms.provider.PartUris;

import java.net.URLConnection;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * Handles incoming chat messages: receipts of our messages, game invitations, files, the bot's
 * replies and texts. A chat message the client cannot show goes back as an error.
 */
final class MessageListener implements PacketListener {
    private IChatManager owner;

    MessageListener(IChatManager manager) {
        this.owner = manager;
    }

    public final void processPacket(Packet packet) {
        Message message = (Message) packet;
        this.owner.lastPresenceTime = System.currentTimeMillis();
        if (message.getType() == Message.Type.error || TextUtils.isEmpty(message.getFrom())) {
            return;
        }
        String from = message.getFrom();
        // The address is the part of the sender before the first @; for example, alice@host/res
        // gives alice.
        String address = from.split("@")[0];
        String packetId = message.getPacketID();

        // Receipts carry our row id: received and read both mark the row as reported.
        StatusExtension status = (StatusExtension) message.getExtension("status", "m15:message:status");
        if (status != null) {
            String id = status.getMessageId();
            if (!TextUtils.isEmpty(id) && (status.isReceived() || status.isRead())) {
                // Both received and read receipts write type 2, so the two are not told apart.
                this.owner.updateMessageType(id, 2);
                try {
                    // A non-numeric id makes Long.valueOf throw NumberFormatException, which is
                    // swallowed; the type update above has already run by then.
                    MessageResender.getInstance().pendingMessages.remove(Long.valueOf(id));
                } catch (NumberFormatException ex) {
                }
            }
            // A status packet is never saved or shown, even if it also has a body.
            return;
        }

        GameExtension game = (GameExtension) message.getExtension("game", "m15:message:game");
        if (game != null) {
            Intent intent = new Intent(this.owner.context, MoraGameRequestActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("body", game.getBody());
            ContactGroup group = (ContactGroup) this.owner.buddiesByName.get(address);
            // Falls back to the bare address when the sender is not a known buddy or has no
            // display name.
            intent.putExtra("nickname", group != null && !TextUtils.isEmpty(group.displayName) ? group.displayName : address);
            intent.putExtra("nickNumber", address);
            this.owner.context.startActivity(intent);
            return;
        }

        // Replies of the bot are matched to the command by packet id.
        if (from.startsWith("bot@bot.")) {
            // Removing the entry means each command's reply is acted on once; a reply with no
            // packet id or an unknown one is dropped.
            Integer command = packetId == null ? null : (Integer) this.owner.pendingCommands.remove(packetId);
            // The answer to pb_status starts the upload of the whole phone book.
            if (command != null && command.intValue() == 1) {
                new Thread(new PhoneNumberLoader(this.owner, false, 0)).start();
            }
            return;
        }

        TransferExtension transfer = (TransferExtension) message.getExtension("transfer", "m15:message:transfer");
        if (transfer != null) {
            ContentValues part = new ContentValues();
            String name = transfer.getName();
            String mimeType = name == null ? null : URLConnection.guessContentTypeFromName(name);
            if (mimeType == null) {
                // Used only when the file name gives no type; for example, a sound transfer named
                // voice, with no extension, gets audio/amr.
                mimeType = "image".equals(transfer.getType()) ? "image/jpeg"
                        : "sound".equals(transfer.getType()) ? "audio/amr" : "application/octet-stream";
            }
            part.put("mime_type", mimeType);
            part.put("filename", name);
            part.put("resource_id", transfer.getUuid());
            Uri partUri = this.owner.context.getContentResolver().insert(PartUris.CONTENT_URI, part);
            ContentValues values = new ContentValues();
            values.put("body", "");
            values.put("address", address);
            // The sender's packet id is stored with the row, and the received receipt below is
            // sent for that same id.
            values.put("ext_info", packetId);
            // The message row points at its part row through the id at the end of the part's uri.
            values.put("attachment_id", Long.valueOf(partUri.getLastPathSegment()));
            this.owner.saveIncomingMessage(values);
            this.owner.sendReceivedReceipt(packetId, from);
            return;
        }

        // An empty but non-null body is still saved as a message.
        if (message.getBody() != null) {
            ContentValues values = new ContentValues();
            values.put("body", message.getBody());
            values.put("address", address);
            values.put("ext_info", packetId);
            this.owner.saveIncomingMessage(values);
            this.owner.sendReceivedReceipt(packetId, from);
            return;
        }

        // A chat message with neither text nor a known extension cannot be shown here.
        if (message.getType() == Message.Type.chat) {
            // Only chat-type messages get an error reply; packets of other types with no content
            // are dropped without a reply.
            this.owner.sendErrorReply(message);
        }
    }
}
