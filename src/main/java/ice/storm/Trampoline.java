/*
 * Gives access to a wrapped target object and lets it be replaced.
 */
package ice.storm;

public interface Trampoline {
        public Object getActualObject();
        public void setActualObject(Object o);
}
