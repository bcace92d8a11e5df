/*
 * Plain holder pairing an attachment with its part id and message id.
 */
package cn.obvira.data;

import cn.m15.isms.attachment.Attachment;

final class UploadEntry {
  public Attachment attachment;
  public long partId;
  public long messageId;
}
