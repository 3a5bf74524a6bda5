package ice.storm;

/** 
  * Allows Pilots to store dynamic values which would
  * appear as properties of an object under ECMAScript.
  */
   
public
interface DynamicObject {

   /**
     * Returns true if the given property exists within this object.
     *
     * @param name  The property name.
     * @param index The optional index.
     */

    boolean hasDynamicValue(String name, Object index);
    
    
   /**
     * Returns the value of the given property within this object.
     *
     * @param name  The property name.
     * @param index The optional index.
     */

    Object getDynamicValue(String name, Object index);

   /**
     * Assign a value to the given property within this object.
     *
     * @param name  The property name.
     * @param index The optional index.
     * @param value The value to assign.
     */

    boolean setDynamicValue(String name, Object index, Object value);
    
}
