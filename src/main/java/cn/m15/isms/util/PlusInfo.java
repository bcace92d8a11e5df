/*
 * Holder for one plus type: its number, name, and send and mood-update intent actions, filled in
 * by PlusManager.reload.
 */
package cn.m15.isms.util;

final class PlusInfo {
    int type;
    String name;
    String intentSend;
    String intentUpdateMood;
}
