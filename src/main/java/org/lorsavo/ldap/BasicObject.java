/*
 * Makes an object storable in a directory by exposing it as a DirContext that can do only one
 * thing: report its own attribute set, and only for the empty name. The Name overload converts its
 * argument to a string and hands it to the String version. close does nothing, and every other
 * context method throws an OperationNotSupportedException built by one shared helper. The
 * protected attributes field is set by a subclass or same-package code, and it must be non-null
 * before getAttributes runs. getAttributes copies into a fresh set only those attributes that
 * actually carry a value.
 */
package org.lorsavo.ldap;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * An object stored in LDAP as its attributes: on <code>bind</code> or
 * <code>rebind</code> the LDAP provider stores what {@link #getAttributes(String)}
 * gives for the empty name. Everything else a directory context can do,
 * a stored object can't.
 */
public class BasicObject implements DirContext {

    /**
     * Read afresh on every getAttributes call, so changes made before a bind show up in what is
     * stored. If it is null, getAttributes fails with NullPointerException when it calls getAll.
     */
    protected Attributes attributes;

    /**
     * Gives the attributes for the empty name, leaving out those without
     * a value, which a directory entry can't hold.
     */
    public Attributes getAttributes(String name) throws NamingException {
        // A stored object has no children, so only "" passes. Any other name, even one that would
        // name a child, is refused. A null name fails here with NullPointerException.
        if (name.length() > 0)
            throw unsupported();
        // The true flag makes attribute ids case-insensitive, so "mail" and "MAIL" in the result
        // are one attribute.
        Attributes stored = new BasicAttributes(true);
        // hasMore and next may throw NamingException. It propagates to the caller and no partial
        // set is returned.
        for (NamingEnumeration<? extends Attribute> all = attributes.getAll(); all.hasMore();) {
            Attribute attr = all.next();
            // Keeps an attribute only if it has at least one value and the value get() returns is
            // not null. For example, an empty "mail" attribute (size 0) is dropped, and so is one
            // holding just null.
            if (attr.size() > 0 && attr.get() != null)
                stored.put(attr);
        }
        // A new set on each call: adding to it or removing from it leaves the attributes field as
        // it was.
        return stored;
    }

    /**
     * Uses the Name's string form. An empty Name gives "" and reaches the filtering path; a Name
     * with any component is non-empty and refused.
     */
    public Attributes getAttributes(Name name) throws NamingException {
        return getAttributes(name.toString());
    }

    /**
     * Succeeds and does nothing, since no connection or resource sits behind a stored object.
     */
    public void close() throws NamingException {
    }

    /**
     * Returns the exception instead of throwing it, so each method can write throw unsupported().
     * The compiler then sees every path end in a throw, whatever the return type. Each call
     * creates a new exception with the same message.
     */
    private static NamingException unsupported() {
        return new OperationNotSupportedException("not supported by a stored object");
    }

    /**
     * Every method from here to the end throws. Even getAttributes with an id list is refused
     * rather than narrowed, so a caller wanting only some ids must use the one-argument form and
     * pick from its result.
     */
    public Attributes getAttributes(Name name, String[] attrIds) throws NamingException { throw unsupported(); }
    public Attributes getAttributes(String name, String[] attrIds) throws NamingException { throw unsupported(); }
    public void modifyAttributes(Name name, int op, Attributes attrs) throws NamingException { throw unsupported(); }
    public void modifyAttributes(String name, int op, Attributes attrs) throws NamingException { throw unsupported(); }
    public void modifyAttributes(Name name, ModificationItem[] mods) throws NamingException { throw unsupported(); }
    public void modifyAttributes(String name, ModificationItem[] mods) throws NamingException { throw unsupported(); }
    public void bind(Name name, Object obj, Attributes attrs) throws NamingException { throw unsupported(); }
    public void bind(String name, Object obj, Attributes attrs) throws NamingException { throw unsupported(); }
    public void rebind(Name name, Object obj, Attributes attrs) throws NamingException { throw unsupported(); }
    public void rebind(String name, Object obj, Attributes attrs) throws NamingException { throw unsupported(); }
    public DirContext createSubcontext(Name name, Attributes attrs) throws NamingException { throw unsupported(); }
    public DirContext createSubcontext(String name, Attributes attrs) throws NamingException { throw unsupported(); }
    public DirContext getSchema(Name name) throws NamingException { throw unsupported(); }
    public DirContext getSchema(String name) throws NamingException { throw unsupported(); }
    public DirContext getSchemaClassDefinition(Name name) throws NamingException { throw unsupported(); }
    public DirContext getSchemaClassDefinition(String name) throws NamingException { throw unsupported(); }
    public NamingEnumeration<SearchResult> search(Name name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException { throw unsupported(); }
    public NamingEnumeration<SearchResult> search(String name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException { throw unsupported(); }
    public NamingEnumeration<SearchResult> search(Name name, Attributes matchingAttributes) throws NamingException { throw unsupported(); }
    public NamingEnumeration<SearchResult> search(String name, Attributes matchingAttributes) throws NamingException { throw unsupported(); }
    public NamingEnumeration<SearchResult> search(Name name, String filter, SearchControls cons) throws NamingException { throw unsupported(); }
    public NamingEnumeration<SearchResult> search(String name, String filter, SearchControls cons) throws NamingException { throw unsupported(); }
    public NamingEnumeration<SearchResult> search(Name name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException { throw unsupported(); }
    public NamingEnumeration<SearchResult> search(String name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException { throw unsupported(); }
    /**
     * Lookup, binding, listing and renaming all fail, because a stored object is a leaf and not a
     * container of names.
     */
    public Object lookup(Name name) throws NamingException { throw unsupported(); }
    public Object lookup(String name) throws NamingException { throw unsupported(); }
    public void bind(Name name, Object obj) throws NamingException { throw unsupported(); }
    public void bind(String name, Object obj) throws NamingException { throw unsupported(); }
    public void rebind(Name name, Object obj) throws NamingException { throw unsupported(); }
    public void rebind(String name, Object obj) throws NamingException { throw unsupported(); }
    public void unbind(Name name) throws NamingException { throw unsupported(); }
    public void unbind(String name) throws NamingException { throw unsupported(); }
    public void rename(Name oldName, Name newName) throws NamingException { throw unsupported(); }
    public void rename(String oldName, String newName) throws NamingException { throw unsupported(); }
    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException { throw unsupported(); }
    public NamingEnumeration<NameClassPair> list(String name) throws NamingException { throw unsupported(); }
    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException { throw unsupported(); }
    public NamingEnumeration<Binding> listBindings(String name) throws NamingException { throw unsupported(); }
    public void destroySubcontext(Name name) throws NamingException { throw unsupported(); }
    public void destroySubcontext(String name) throws NamingException { throw unsupported(); }
    public Context createSubcontext(Name name) throws NamingException { throw unsupported(); }
    public Context createSubcontext(String name) throws NamingException { throw unsupported(); }
    public Object lookupLink(Name name) throws NamingException { throw unsupported(); }
    public Object lookupLink(String name) throws NamingException { throw unsupported(); }
    public NameParser getNameParser(Name name) throws NamingException { throw unsupported(); }
    public NameParser getNameParser(String name) throws NamingException { throw unsupported(); }
    public Name composeName(Name name, Name prefix) throws NamingException { throw unsupported(); }
    public String composeName(String name, String prefix) throws NamingException { throw unsupported(); }
    /**
     * Environment reads and writes throw as well, so a BasicObject cannot report or change JNDI
     * environment properties.
     */
    public Object addToEnvironment(String propName, Object propVal) throws NamingException { throw unsupported(); }
    public Object removeFromEnvironment(String propName) throws NamingException { throw unsupported(); }
    public Hashtable<?, ?> getEnvironment() throws NamingException { throw unsupported(); }
    public String getNameInNamespace() throws NamingException { throw unsupported(); }
}
