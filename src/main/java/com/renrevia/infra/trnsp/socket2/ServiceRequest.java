package com.renrevia.infra.trnsp.socket2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Contains all information necessary to deligate a service request via a
 * socket connection.
 */
public class ServiceRequest  {
   static {
      String tmp ="$Id: ServiceRequest.java 42649 2012-06-18 16:26:55Z dev.user@company.example $";
   }

   private String delegationEventId;
   private String locatingAppName;
   private int locatingAppRevision;
   private String appName;
   private int appRevision;
   private String serviceName;
   private int methodId;
   private Object[] params;
   private int residentSessionMode;

   /**
    * Only used by readHeader, which fills the fields straight from the stream.
    */
   protected ServiceRequest() {
   }
   /**
    * Creates a new ServiceRequest
    * @param delegationEventId String
    * @param locatingAppName String
    * @param locatingAppRevision int
    * @param appName String
    * @param appRevision int
    * @param residentSessionMode int
    * @param serviceName String
    * @param methodId int
    * @param params java.lang.Object[] 
    */
   public ServiceRequest(String delegationEventId, String locatingAppName, int locatingAppRevision, String appName, int appRevision, int residentSessionMode, String serviceName, int methodId, Object[] params) {
      this.delegationEventId = delegationEventId;
      this.locatingAppName = locatingAppName;
      this.locatingAppRevision = locatingAppRevision;
      this.appName = appName;
      this.appRevision = appRevision;
      this.serviceName = serviceName;
      this.methodId = methodId;
      // The array is stored by reference, so later changes made by the caller show up here.
      this.params = params;
      this.residentSessionMode = residentSessionMode;
   }

   /**
    * Returns the delegation event id
    * @return String
    */
   public String getDelegationEventId() {
      return delegationEventId;
   }

   /**
    * Returns the name of the application that this request should be located by
    * @return String
    */
   public String getLocatingApplicationName() {
      return locatingAppName;
   }

   /**
    * Returns the revision of the application that this request should be located by
    * @return int
    */
   public int getLocatingApplicationRevision() {
      return locatingAppRevision;
   }

   /**
    * Returns the name of the application that this request is to hit
    * @return String
    */
   public String getApplicationName() {
      return appName;
   }

   /**
    * Returns the revision of the application that this request is to hit
    * @return int
    */
   public int getApplicationRevision() {
      return appRevision;
   }

   /**
    * Returns the name of the service in the destination application
    * @return String
    */
   public String getServiceName() {
      return serviceName;
   }

   /**
    * Gets the method id of the service
    * @return int
    */
   public int getMethodId() {
      return methodId;
   }

   public Object[] getParams() {
      return params;
   }
   public int getResidentSessionMode() {
      return residentSessionMode;
   }

   @Override
   public String toString(){
      StringBuffer sb = new StringBuffer();

      sb.append("\n\nDelegationEventId=").append(delegationEventId);
      sb.append("\nLocatinApplication=").append(locatingAppName).append("(").append(locatingAppRevision).append(")");
      sb.append("\nApplication=").append(appName).append("(").append(appRevision).append(")");
      sb.append("\nServiceName=").append(serviceName);
      sb.append("\nMethodId=").append(methodId);
      if(params == null || params.length == 0){
         sb.append("\n\tNo Params");
      }
      else{
         for(int i = 0; i < params.length; i++ ) {
            sb.append("\n\tParam=").append(params[i]);
         }
      }
      sb.append("\nrsm=").append(residentSessionMode);

      sb.append("\n\n");
      return sb.toString();
   }

   /** writes header part. This is kept separate from the parameter section so the
    * header can be read without having to parse the parameters.
    */
   void writeHeader(ObjectOutputStream out) throws IOException {
      out.writeObject(delegationEventId);
      out.writeObject(locatingAppName);
      out.writeInt(locatingAppRevision);
      out.writeObject(appName);
      out.writeInt(appRevision);
      out.writeObject(serviceName);
      out.writeInt(methodId);
      out.writeInt(residentSessionMode);
   }

   /**
    * The whole array is written as one object. Every element must be Serializable, or the write
    * throws NotSerializableException. A null array is read back as null.
    */
   void writeParameters(ObjectOutputStream out) throws IOException {
      out.writeObject(params);
   }

   /**
    * Reads the header fields in the same order writeHeader wrote them. params stays null until
    * readParameters is called on the same stream.
    */
   static ServiceRequest readHeader(ObjectInputStream in) throws IOException, ClassNotFoundException {
      ServiceRequest rc = new ServiceRequest();
      rc.delegationEventId = (String)in.readObject();
      rc.locatingAppName = (String)in.readObject();
      rc.locatingAppRevision = in.readInt();
      rc.appName = (String)in.readObject();
      rc.appRevision = in.readInt();
      rc.serviceName = (String)in.readObject();
      rc.methodId = in.readInt();
      rc.residentSessionMode = in.readInt();
      return rc;
   }
   void readParameters(ObjectInputStream in) throws IOException, ClassNotFoundException {
      params = (Object[]) in.readObject();
   }
}
