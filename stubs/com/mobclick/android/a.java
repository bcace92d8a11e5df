// Stand-in for the analytics SDK's feedback-reply callback interface (0 = reply, 1 = no reply, 2 = request failed).
package com.mobclick.android;

public interface a {
    void a(int result);
}
