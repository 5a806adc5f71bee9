/*
 * Server-side RMI skeleton that decodes incoming calls to an RMIServiceFactory, reads their
 * arguments from the call stream, invokes the matching method and writes the return value back. A
 * call arrives either with a per-method hash, which selects the operation, or with an operation
 * number, which is checked against the interface hash. Operation indexes 0, 1 and 2 follow the
 * order of the operations array: getServiceMap, invoke and ping.
 */
package com.renrevia.infra.trnsp.rmi;

import com.renrevia.infra.Application;
import com.renrevia.infra.session.Session;

import java.io.IOException;
import java.io.ObjectInput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;
import java.util.HashMap;

/**
 * Skeleton instance for {@link com.renrevia.infra.trnsp.rmi.RMIServiceFactory}
 */
public final class RMIServiceFactory_Skel implements Skeleton {

    /** The operations defined by the {@link com.renrevia.infra.trnsp.rmi.RMIServiceFactory} */
    private static final Operation[] operations = {
            new Operation("java.util.HashMap getServiceMap(java.lang.String, com.renrevia.infra.Application)"),
            new Operation("java.lang.Object invoke(java.lang.String, java.lang.String, int, java.lang.String, int, java.lang.String, java.lang.Integer, com.renrevia.infra.session.Session, java.lang.Object[])[]"),
            new Operation("void ping()")
    };

    /** Hash of the remote interface */
    private static final long interfaceHash = -1959267600415338885L;

    /**
     * @see java.rmi.server.Skeleton#dispatch(java.rmi.Remote, java.rmi.server.RemoteCall, int, long)
     */
    public void dispatch(Remote obj, RemoteCall theCall,
                         int opnum, long hash)
            throws Exception {

        // Get the method name
        if (opnum < 0) {

            // A negative opnum means the client sent a per-method hash. Each known hash maps to an
            // operation index, and any other hash is rejected before arguments are read.
            if (hash == -1523244081765854945L) {
                opnum = 0;
            } else if (hash == -7670928548267908947L) {
                opnum = 1;
            } else if (hash == 5866401369815527589L) {
                opnum = 2;
            } else {
                throw new UnmarshalException("invalid method hash");
            }

        } else {

            // A non-negative opnum is used directly, so the client's interface hash must equal
            // this skeleton's or the call fails before any argument is read.
            if (hash != interfaceHash) {
                throw new SkeletonMismatchException("interface hash mismatch");
            }

        }

        // obj must be the RMIServiceFactory this skeleton serves; any other type throws
        // ClassCastException out of dispatch.
        RMIServiceFactory factory = (RMIServiceFactory) obj;
        switch (opnum) {

            // Dispatch on getServiceMap
            case 0: {

                String delegationEventId;
                Application remoteApp;

                // Get the method's parameters
                try {

                    ObjectInput inputStream = theCall.getInputStream();

                    // Arguments are read in the order the method declares them, which is the order
                    // the caller wrote them.
                    delegationEventId = (String) inputStream.readObject();
                    remoteApp = (Application) inputStream.readObject();

                } catch (IOException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } catch (ClassNotFoundException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    // The input stream is released in finally, whether reading succeeded or
                    // failed, before the method runs and a result stream is opened.
                    theCall.releaseInputStream();
                }

                // Invoke the method
                HashMap serviceMap = factory.getServiceMap(delegationEventId, remoteApp);

                // Return the result
                try {
                    // getResultStream(true) marks a normal return. An exception from getServiceMap
                    // propagates out of dispatch before this point, so nothing is written for it
                    // here.
                    theCall.getResultStream(true).writeObject(serviceMap);
                } catch (IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }

                break;
            }

            // Dispatch on invoke
            case 1: {

                String delegationEventId;
                String locatingAppName;
                int locatingRevision;
                String appName;
                int revision;
                String serviceName;
                Integer methodId;
                Session session;
                Object[] params;

                // Get the method's parameters
                try {
                    ObjectInput inputStream = theCall.getInputStream();

                    delegationEventId = (String) inputStream.readObject();
                    locatingAppName = (String) inputStream.readObject();
                    // The int parameters travel as primitives, so they are read with readInt
                    // rather than readObject.
                    locatingRevision = inputStream.readInt();
                    appName = (String) inputStream.readObject();
                    revision = inputStream.readInt();
                    serviceName = (String) inputStream.readObject();
                    methodId = (Integer) inputStream.readObject();
                    session = (Session) inputStream.readObject();
                    params = (Object[]) inputStream.readObject();

                } catch (IOException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } catch (ClassNotFoundException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    theCall.releaseInputStream();
                }

                // Invoke the method
                Object[] result = factory.invoke(delegationEventId, locatingAppName, locatingRevision, appName, revision, serviceName, methodId, session, params);

                // Return the result
                try {
                    theCall.getResultStream(true).writeObject(result);
                } catch (IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }

            // Dispatch on ping
            case 2: {
                // ping takes no arguments, so the input stream is released without reading
                // anything.
                theCall.releaseInputStream();
                factory.ping();
                try {
                    // Opening the result stream and writing nothing sends a normal void return.
                    theCall.getResultStream(true);
                } catch (IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }

            default: {
                // This branch is reached only for an operation number of 3 or more given directly
                // with a matching interface hash, since the hash path yields only 0 to 2.
                throw new UnmarshalException("invalid method number");
            }
        }
    }

    /**
     * Returns an array of operations for the RMI interface skeleton
     * @return the array of operations
     * @see java.rmi.server.Skeleton#getOperations()
     */
    public Operation[] getOperations() {
        // A copy is returned so callers cannot replace entries of the shared static array.
        return operations.clone();
    }
}
