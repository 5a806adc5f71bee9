/*
 * Lists users for a GroupPicker: getObjects adds the copy() of each user from the internal user
 * service to a new list, and getDisplayString shows a user by name. Each constructor call stores
 * itself in a static field, so getInstance returns the latest instance, or null before any.
 */
package com.renrevia.workbench.language.search;

import com.renrevia.infra.Execution;
import com.renrevia.userdata.user.InternalUser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserPicker extends GroupPicker {
   private static UserPicker sUserPicker = null;

   public static UserPicker getInstance() {
      return sUserPicker;
   }

   public UserPicker() throws Exception {
      sUserPicker = this;
   }

   public List getObjects() throws Exception {
      List userList = new ArrayList();
      Iterator ui = Execution.context().internalUserService().getAllUsers();
      // A null iterator gives an empty list rather than an error.
      if (ui != null) {
         while (ui.hasNext()) {
            InternalUser user = (InternalUser) ui.next();
            userList.add(user.copy());
         }
      }
      return userList;
   }


   /**
    * Returns the display string for an object.
    *
    * @param pObject The object.
    * @return String object.
    */
   public String getDisplayString(Object pObject) {
      InternalUser user = (InternalUser) pObject;
      return user.getName();
   }
}
