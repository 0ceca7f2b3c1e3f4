/*
 * AMQP session end frame body that may carry an error condition. Its invoke passes itself, the raw
 * payload and the context to the handler's handleEnd, and toString shows the error.
 */
package org.apache.qpid.proton.amqp.transport;

import org.apache.qpid.proton.amqp.Binary;

public final class End implements FrameBody
{

    private ErrorCondition _error;

    public ErrorCondition getError()
    {
        return _error;
    }

    public void setError(final ErrorCondition error)
    {
        _error = error;
    }

    @Override
    public <E> void invoke(FrameBodyHandler<E> handler, final Binary payload, E context)
    {
        handler.handleEnd(this, payload, context);
    }

    @Override
    public String toString()
    {
        return "End{" +
               "error=" + _error +
               '}';
    }

}
