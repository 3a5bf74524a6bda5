/*
 * Pairs a name and integer id with two hashtables, each created empty at construction.
 */
package ice.pilots.html4;

import java.util.Hashtable;

/**
 * A Html name-space
 */
class Namespace {
    String name;
    int id;
    Hashtable tagsHash;
    Hashtable attrsHash;
    Namespace(String name, int id) {
	tagsHash = new Hashtable();
	attrsHash = new Hashtable();
	this.name = name;
	this.id = id;
    }
}
