// Server stand-in (test side): the IP-echo hosts that WeydGlobals.getIPAddress asks for the
// device's public address. Each answers a GET with the caller's own address as plain text, as
// such a host does.
package stubs;

public final class IpEchoStub implements StubServer.Service {

    public static final String[] HOSTS = {"checkip.amazonaws.com", "ipv4.icanhazip.com", "myexternalip.com", "ipecho.net", "www.trackip.net"};

    @Override
    public StubServer.Reply serve(StubServer.Request r) {
        return r.method.equals("GET") ? StubServer.Reply.text(200, r.client + "\n") : StubServer.Reply.notFound();
    }
}
