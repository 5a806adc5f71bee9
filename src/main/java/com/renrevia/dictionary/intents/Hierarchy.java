package com.renrevia.dictionary.intents;

import java.util.List;

/**
 * A hierarchy is a way to relate a group of intents structurally, to 
 * allow for more sophisticated intent matching of intents.
 */
public interface Hierarchy extends IntentObject {

    /**
     * TYPE string used for hierarchies.
     */
    public static final String TYPE = "HIERARCHY";

    public interface Node {

        /**
         * Resolves the intent by name, so it can fail if the name is unknown.
         */
        public Intent getIntent() throws IntentException;
    
        //returns a list of the intents of this node's children, if any.
        //if argument is true, it returns this node 
        //and all of its descendants
        public List getIntents(boolean recurse) throws IntentException;
    
        public String getIntentName();
        /**
         * Sets the intent by name only.
         */
        public void setIntentName(String intentID); 
        public void setIntent(Intent intent) throws IntentException;
    
        public Node getParent() throws IntentException;
        public List getChildren() throws IntentException;
        public int indexOfChild(Node child) throws IntentException;
        public void addChild(Node node) throws IntentException;
        /**
         * Inserts the child at the given index in the children list.
         */
        public void addChild(int index, Node node) throws IntentException;
        public void removeChild(Node node) throws IntentException;
        public Node newChild() throws IntentException;
    
        /**
         * Node score is an int, unlike Intent.getScore, which is a double.
         */
        public int getScore();
        public void setScore(int score);
    
        public Node copy();
    }

    /**
     * The root node; the refinement generator treats a node with no parent as having no broader
     * intent.
     */
    public Node getRoot();
    public void setRoot(Node root);
    public Node find(Intent intent);
    public Node find(String intentName);

    //used to rename an intent used in this hierarchy.
    public void renameIntent(String oldName, String newName);
}
