package com.renrevia.contentmap;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * A class that contains an id and a name.
 */
public class IdCard implements Comparable, Serializable {
    private static final long serialVersionUID = 1L;

    protected int mID;
    protected String mName;

    public static IdCard getIdCardInListByName(List pIdCardList, String pName){
        IdCard foundCard = null;

        if (pIdCardList != null && pName != null) {
            Iterator i = pIdCardList.iterator();
            IdCard idCard;
            while (i.hasNext()){
                idCard = (IdCard) i.next();
                if (idCard.getName().equals(pName)) {
                    foundCard = idCard;
                    break;
                }
            }
        }
        return foundCard;
    }

    // constructor(integer, string)
    // creates the idcard using integer for and id and string for name
    public IdCard(int pID, String pName) {
        mID = pID;
        mName = pName;
    }

    // setid(integer)
    // sets the id for this idcard
    public void setID(int pID) {
        mID = pID;
    }

    // setname(string)
    // sets the name for this idcard
    public void setName(String pName) {
        mName = pName;
    }

    // getid()
    // returns the id
    public int getID() {
        return mID;
    }

    // getname()
    // returns the name
    public String getName() {
        return mName;
    }

    // tostring()
    // returns a string version of the name
    public String toString() {
        return mName;
    }

    /**
     * Equality is by ID only; the name is ignored. hashCode is overridden to match.
     */
    public boolean equals(Object pObject){
        if (pObject instanceof IdCard) {
            IdCard idCard = (IdCard) pObject;
            return mID == idCard.getID();
        }
        return false;
    }

    public int hashCode(){
        return mID;
    }

    /**
     * Equal IDs compare as 0; otherwise ordering is by name, then by ID difference. Anything that
     * is not an IdCard sorts before this card as -1.
     */
    public int compareTo(Object pObject){
        int result = -1;

        if (pObject instanceof IdCard) {
            IdCard idCard = (IdCard) pObject;
            if (mID == idCard.getID()){
                result = 0;
            } else {
                result = mName.compareTo(idCard.getName());
                if (result == 0){
                    result = mID - idCard.getID();
                }
            }
        }
        return result;
    }
}
