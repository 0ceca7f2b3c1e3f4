/*
 * Shared singleton frame body with no content. Its invoke calls nothing on the handler, and
 * toString returns a fixed label.
 */
package org.apache.qpid.proton.amqp.transport;

import org.apache.qpid.proton.amqp.Binary;

public final class EmptyFrame implements FrameBody {

    public static final EmptyFrame INSTANCE = new EmptyFrame();

    @Override
    public <E> void invoke(FrameBodyHandler<E> frameBodyHandler, Binary binary, E context) {

    }

    @Override
    public String toString()
    {
        return "Empty Frame";
    }
}
