package norbelio.xpc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.XpcMethod;
import com.evnoria.xpc.XpcSecurity;

import org.w3c.dom.Element;

/**
 * The "loopback" method of norbelio.echo: returns the request element unchanged, to test and
 * time the XPC path (XpcSpeedTestServlet).
 */
public class EchoPluggin implements XpcMethod {

	@Override
	public XData runMethod(XpcSecurity credentials, Element userData) throws EvnoriaException {
		// The reply is built from the request element itself, so callers get their own request
		// back.
		return new XData(userData);
	}
}
