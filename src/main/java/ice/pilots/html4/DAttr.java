package ice.pilots.html4;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Attribute node holding a numeric name id and a string value; the name text is looked up from the
 * shared Names table each time, and the node value and value read and write the same field.
 */
public class DAttr extends DNode implements Attr
{
   private int attrNameId;
   private String attrValue;

   DAttr(DDocument doc, int attrNameId)     {
      super(doc);
      this.attrNameId = attrNameId;
   }
   
   // extension
   public int getNameId()
      {
      return attrNameId;
      }
   
   
   public short getNodeType()
      {
      return Node.ATTRIBUTE_NODE;
      }
	public String getNodeName()
	   {
	   return getName();
	   }
	public String getNodeValue()
	   {
	   return attrValue;
	   }
	/**
	 * Goes through setValue so getNodeValue and getValue always agree.
	 */
	public void setNodeValue(String value)
	   {
	   setValue(value);
	   }
   public String getName()
      {
      // No name string is stored; the id is translated on every call.
      return Names.instance.getAttrName(attrNameId);
      }
   public boolean getSpecified()
      {
      // Not implemented
      return false;
      }
   public String getValue()
      {
      return attrValue;
      }
   public void setValue(String value)
      {
      attrValue = value;
      }
   public Element getOwnerElement()
      {
      // Not implemented
      return null;
      }

   // DOM Level 3 members
   public org.w3c.dom.TypeInfo getSchemaTypeInfo()
      {
      return null;
      }
   public boolean isId()
      {
      return false;
      }
	}
