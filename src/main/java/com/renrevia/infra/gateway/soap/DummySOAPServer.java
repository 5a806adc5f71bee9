/*
 * An echo server whose process method returns the request string unchanged, with no parsing.
 */
package com.renrevia.infra.gateway.soap;

public class DummySOAPServer {
    static { new String("$Id: DummySOAPServer.java 42649 2012-06-18 16:26:55Z dev@build.example $"); }

    public DummySOAPServer() { }

    public String process(String xmlRequest) {
        return xmlRequest;
    }
}
