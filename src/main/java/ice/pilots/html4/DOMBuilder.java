/*
 * Builds a DOM tree for a DDocument from the callbacks of the Lex2 lexer. Attributes and text are
 * buffered between callbacks and flushed into the tree at each start tag, end tag and document
 * end. An HtmlDOMFixer decides where each new node goes, and closing tags walk up from the current
 * node to find a match. Along the way it keeps stacks of xmlns declarations, a current form, pre
 * and whitespace state, and script text. It also loads linked style sheets and scripts, restarts
 * on a meta charset change, and attaches scripts that name an element and an event once the
 * document ends.
 */
package ice.pilots.html4;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Stack;
import java.util.Vector;

/**
 * Acts as the LexCallback. startDocument must be called first, so that the fixer, lexer and
 * current node exist before any element or text callback.
 */
public final class DOMBuilder implements LexCallback 
{
/**
 * Target document; all elements and text nodes are created by it.
 */
private DDocument doc;
private ThePilot  pilot;
/**
 * Node under which parsing starts. When it is not the document itself, the build is treated as a
 * fragment and reports no progress.
 */
private DNode     startNode;
/**
 * Node new children are added under; replaced by the fixer's result after every insertion and
 * moved to the parent when an element closes.
 */
private DNode     curNode;
private Lex2      lex;
/**
 * Created in startDocument and dropped in endDocument, so the tree callbacks only work between
 * those two calls.
 */
private HtmlDOMFixer fixer;
/**
 * Lets a meta charset restart happen at most once per builder, which prevents a restart loop.
 */
private boolean encodingChanged = false;
/**
 * Cached content-length header, or "-1" when the page gave none.
 */
private String  totalLengthString;
/**
 * True once a collapsed space has been written, so further whitespace in the same run is skipped
 * until real characters arrive.
 */
private boolean spaceAdded = false;
private boolean isPre = false;
/**
 * Set at a pre start tag so that a single leading newline inside it can be dropped.
 */
private boolean preJustStarted = false;
/**
 * Collects script text from an external source and from inline text; it is null when no script is
 * open.
 */
private StringBuffer scriptBuffer;
private String scriptLanguage;
private String scriptFor;
private String scriptEvent;

/**
 * Parallel arrays for the attributes that elementAttribute gathers before the matching
 * startElement; numAttrs is their count and is reset after every tag.
 */
private int       [] attrIds    = new int[100];
private String    [] attrNames  = new String[100];
private String    [] attrValues = new String[100];
private int          numAttrs;

/**
 * Set when the pending attributes include a prefixed or xml-prefixed name, so that startElement
 * runs the slower namespace-aware path.
 */
private boolean      isXmlnsPending = false;
/**
 * Stacks of NSEntry: prefixDefs holds prefix bindings and nsDefs holds default-namespace changes.
 * The newest entries are at the top and are popped when their declaring element closes.
 */
private Stack        prefixDefs = new Stack();
private Stack        nsDefs     = new Stack();

/**
 * Namespace used for unprefixed tags and attributes; it falls back to the document's default when
 * nsDefs is empty.
 */
private int          defaultNamespace;

/**
 * Open form element. Several following element types are attached to it as hack elements until its
 * end tag, and nested form tags are dropped while it is set.
 */
private DFormElement curHackForm;

/**
 * Flat list of triples (target id, event name, code), filled from script tags that have both a for
 * and an event attribute, and applied in endDocument.
 */
private Vector       eventScripts = new Vector();

public DOMBuilder( DDocument doc, ThePilot pilot )
{
  this( doc, doc, pilot );
}


public DOMBuilder( DDocument doc, DNode startNode, ThePilot pilot )
{
  this.doc       = doc;
  this.startNode = startNode;
  this.pilot     = pilot;
}

/**
 * Lets the lexer poll the pilot context for cancellation.
 */
public boolean isStopRequested() 
{
  return pilot.getPilotContext().isStopRequested();
}

/**
 * Fires a contentLoadingProgress event whose value is "file total length". For example,
 * "/index.html 5120 20480" means 5120 units read of 20480, and the last part is -1 when there is
 * no length header.
 */
public void progress( int total, ProgressDetail detail ) 
{
  // Fragment builds are not reported.
  if ( startNode != doc ) {
    return;
  }

  URL baseURL = pilot.getBaseLocation();
  if ( baseURL == null ) {
    return;
  }

  if ( totalLengthString == null ) {
    totalLengthString = pilot.getPageInfo( "content-length" );
    if ( totalLengthString == null ) {
      totalLengthString = "-1";
    }
  }
  pilot.getPilotContext().firePropertyChange( "contentLoadingProgress" , 
                                              detail,
                                              baseURL.getFile()+" "+total+" "+totalLengthString);
}

//##################################################################
//#                                                                #
//#                       LexCallback methods                      #
//#                                                                #
//##################################################################

public void startDocument( Lex2 lex ) 
{
  // Also called again after a meta charset restart, which resets the fixer, current node and
  // namespace default for the cleared document.
  fixer      = new HtmlDOMFixer( doc );
  this.lex   = lex;
  numAttrs   = 0;
  curNode    = startNode; 
  defaultNamespace = doc.defaultNamespace;
}

public void endDocument() 
{
  // Flush trailing text so it is not lost.
  if ( textBufferPos > 0 ) {
    addTextNode();
  }
  curNode      = null;
  curHackForm  = null;
  fixer        = null;
  prefixDefs.removeAllElements();
  nsDefs.removeAllElements();
  // Now add all deferred event driven scripts
  for ( int i = 0 ; i < eventScripts.size() ; i += 3 ) {
    String id    = (String)eventScripts.elementAt(i); 
    String event = (String)eventScripts.elementAt(i+1); 
    String code  = (String)eventScripts.elementAt(i+2); 
    DNode  node  = null;
    if ( id.equals("document") || id.equals("window") ) { 
      node = doc;
    } else {
      node = (DNode)doc.getElementById( id );
    }
    if ( node != null ) {
      node.setDynamicValue( event , null , code );
    }
  }
  eventScripts.removeAllElements();

  // The pilot is registered as the body's load or unload listener only when the body carries the
  // matching attribute (ids 77 and 86).
  DElement body = (DElement)doc.getBody();
  if ( body != null ) {
    // load / unload handlers on the body
    if ( body.getAttribute( 77 ) != null ) {
      body.addEventListener( "load", pilot, false );
    }
    if ( body.getAttribute( 86 ) != null ) {
      body.addEventListener( "unload", pilot, false );
    }
  }

}

public void ignorableWhitespace( char[] ch, int start, int length ) 
{
  // Inside pre, whitespace is kept after normalization instead of collapsing to one space.
  if ( isPre ) {
    appendPreWhitespace( ch, start, length );
    return;
  }
  if ( textBufferPos == 0 && ! fixer.isFirstWhitespaceAllowed(curNode) ) {
    // No space at the start of a block, and none carried into it from before.
    spaceAdded = false;
    return;
  }
  // Collapse a run of whitespace into a single space.
  if ( spaceAdded ) {
    return;
  }
  appendSpace();
  spaceAdded = true;
}

public void characters( char[] ch, int start, int length ) 
{
  // Clearing spaceAdded lets the next whitespace run emit one space again.
  appendChars( ch, start, length );
  spaceAdded = false;
}

public void startElement( char[] ch, int elemOffset, int elemLen,
                          int prfxLen, boolean stcTag ) 
{
  // Buffered text belongs before this tag, so it is added as a node first.
  if ( textBufferPos > 0 ) {
    addTextNode();
  }
  DElement newElem;
  // Declarations and comments beginning with '!' make no node; their attributes are discarded.
  if ( ch[elemOffset] == '!' ) {
    numAttrs = 0;
    return;
  } 
  // Processing instructions are handled only for xml-stylesheet. Its href, type and media
  // pseudo-attributes are read from the attribute buffer, and the sheet is linked to the document
  // itself.
  if ( ch[elemOffset] == '?' ) {
    // <?xml-stylesheet href="framework.css" type="text/css"?>
    String pi = new String( ch, elemOffset+1, elemLen-1 );
    if ( pi.equalsIgnoreCase( "xml-stylesheet") ) {
      String href  = null;
      String type  = null;
      String media = null;
      for ( int a = 0 ; a < numAttrs ; a++ ) {
        if ( attrNames[a].equals( "href" ) ) {
          href = attrValues[a];
        } else if ( attrNames[a].equals( "type" ) ) {
          type = attrValues[a];
        } else if ( attrNames[a].equals( "media" ) ) {
          media = attrValues[a];
        }
      }
      if ( href != null ) {
        linkStyleSheet( href , type , media , null , doc );
      }
    }
    numAttrs = 0;
    return;
  } 
  // The first pass records namespace declarations before the tag name is resolved. A default xmlns
  // takes effect at once for this very tag, and an unknown namespace URI (id below 0) is ignored.
  // The new entries have no owner node yet.
  if ( isXmlnsPending ) 
  {
    for ( int a = 0 ; a < numAttrs ; a++ ) {
      String name = attrNames[a];
      if ( name.startsWith("xmlns") ) {
        int pos = name.indexOf( ':' );
        if ( pos < 0 ) {
          // default namespace
          int nsId = Names.instance.getNamespace( attrValues[a] );
          if ( nsId >= 0 ) {
            defaultNamespace = nsId;
            NSEntry e = new NSEntry( null , nsId , null );
            nsDefs.push( e );
          }
        } else {
          // namespace prefixes
          int nsId = Names.instance.getNamespace( attrValues[a] );
          if ( nsId >= 0 ) {
            NSEntry e = new NSEntry( null , nsId, name.substring(pos+1) );
            prefixDefs.push( e );
          }
        }
      }
    }
  }

  // prfxLen includes the colon. For "svg:rect", elemLen is 8 and prfxLen is 4, so the prefix is
  // the 3 chars "svg" and the local name is the 4 chars "rect" starting at elemOffset+4.
  int nsId = defaultNamespace;
  if ( prfxLen > 0 ) {
    nsId = getNamespaceFromPrefix( new String( ch, elemOffset, prfxLen-1 ) );
    // An undeclared prefix drops the whole element together with its attributes.
    if ( nsId < 0 ) {
      isXmlnsPending = false;
      numAttrs = 0;
      return;
    }
  }
  int typeId = Names.instance.getTagId( nsId , ch, elemOffset+prfxLen, elemLen-prfxLen );
  // Unknown tag names are dropped without making a node.
  if ( typeId < 0 ) {
    isXmlnsPending = false;
    numAttrs = 0;
    return;
  }
  
  // Type 14 counts as whitespace already emitted, and type 46 resets the run so that the next
  // whitespace gives a space.
  if ( typeId == 14 ) {
    spaceAdded = true;
  } else if ( typeId == 46 ) {
    // An image, like a word, ends a whitespace run.
    spaceAdded = false;
  }

  // Nested forms are ignored
  if ( typeId == 32 && curHackForm != null ) {
    isXmlnsPending = false;
    numAttrs = 0;
    return;
  }

  newElem  = doc.createElement( typeId );
  // Prefixed elements keep their full qualified name, such as "svg:rect".
  if ( prfxLen > 0 ) {
    newElem.qname = new String( ch, elemOffset, elemLen );
  }

  // Second pass: the entries pushed above still have a null node, so the top entries with no owner
  // are claimed by this element. The walk stops at the first entry already owned by an outer
  // element.
  if ( isXmlnsPending ) {
    isXmlnsPending = false;
    for ( int a = nsDefs.size()-1 ; a >= 0 ; a-- ) {
      NSEntry e = (NSEntry)nsDefs.elementAt(a);
      if ( e.node != null ) {
        break;
      }
      e.node = newElem;
    }
    for ( int a = prefixDefs.size()-1 ; a >= 0 ; a-- ) {
      NSEntry e = (NSEntry)prefixDefs.elementAt(a);
      if ( e.node != null ) {
        break;
      }
      e.node = newElem;
    }

    // Now set the attributes

    int outAttr = 0;
    // xmlns attributes are removed and the rest are packed to the front. For example, [xmlns:a,
    // a:x, y] gives two ids: a:x resolved in a's namespace and y in the element's namespace, with
    // numAttrs 2. A prefix that is not bound falls back to the element's namespace.
    for ( int a = 0 ; a < numAttrs ; a++ ) {
      String name = attrNames[a];
      if ( name.startsWith("xmlns") ) {
        continue;
      }
      int pos = name.indexOf( ':' );
      if ( pos < 0 ) {
        attrIds[outAttr] = Names.instance.getAttrId( nsId , name );
      } else {
        int nId = nsId;
        String prefix = name.substring( 0 , pos );
        name = name.substring( pos+1 );
        int pfxNsId = getNamespaceFromPrefix( prefix );
        if ( pfxNsId >= 0 ) {
          nId = pfxNsId;
        }
        attrIds[outAttr] = Names.instance.getAttrId( nId , name );
      }
      if ( outAttr != a ) {
        attrValues[outAttr] = attrValues[a];
      }
      outAttr++;
    }
    numAttrs = outAttr;
  } else {
    // Fast path with no namespace markup: every name resolves in the element's namespace.
    for ( int a = 0 ; a < numAttrs ; a++ ) {
      attrIds[a] = Names.instance.getAttrId( nsId , attrNames[a] );
    }
  }

  newElem.setAttributes( attrIds , attrValues , numAttrs );
  numAttrs = 0;
 
  // ##########################################
  // # Here the magic HTML DOM is done !!!!   #
  // ##########################################

  curNode = fixer.addChildNode( curNode, newElem );

  // Self Closing Tag means this element is also its own 'parent'.
  if ( stcTag && 
       curNode != null && 
       curNode.getNameId() == typeId )
  {
    curNode = curNode.getParentNodeImpl();
  }

  // If the element did not stay current (it was self-closed or placed and closed by the fixer),
  // the declarations it owns are popped so they do not leak to its siblings.
  if ( curNode != newElem ) {
    closeNamespaces( newElem , curNode );
  }

  switch( typeId ) 
  {
  // href is resolved against the current base before it becomes the new base, and the target
  // attribute sets the default link target.
  case 8: // <base>

    String href    = newElem.getAttribute( 46 );
    String hattr   = newElem.getAttribute( 108 );
    if ( href != null ) {
      doc.setBaseURL( doc.resolveURL(
      href) );
    }
    if ( hattr != null ) {
      doc.setBaseTarget( hattr );
    }
    break;
  case 13: // <body>
    DElement body = newElem;
    body.doc.setLinkColor(  newElem.getAttribute( 55 ) );
    body.doc.setVLinkColor( newElem.getAttribute( 117 ) );
    break;
  // These element types, together with 71 and 82 below, join the open form. If the form itself has
  // no parent, it is inserted just before the element so it appears in the tree.
  case 15:
  case 47:
    if ( curHackForm != null ) {
      curHackForm.addHackElement( newElem );
      if ( curHackForm.getParentNode() == null &&
           newElem.getParentNode() != null ) {
        newElem.getParentNode().insertBefore( curHackForm , newElem );
      }
    }
    break;
  case 32: // <form>
    curHackForm = (DFormElement)newElem;
    break;
  case 34: // <frameset>
    doc.isFrameset = true;
    break;
  case 54: // <link>

    String rel   = newElem.getAttribute( 90 );
    href    = newElem.getAttribute( 46 );
    hattr   = newElem.getAttribute( 111 );
    if ( rel == null || href == null ) {
      break;
    }

    if ( rel.equalsIgnoreCase( "stylesheet" ) ) {
      linkStyleSheet( href , hattr , 
                      newElem.getAttribute( 60 ),
                      newElem.getAttribute( 110 ),
                      newElem );
    } 
    break;
  case 57: // <meta>
    // Only a content-type meta with a charset parameter is used. For content "text/html;
    // charset=ISO-8859-1", the text after the '=' that follows "charset" is trimmed to
    // "ISO-8859-1".
    String metaName = newElem.getAttribute( 49 );
    if ( metaName == null || 
         ! metaName.equalsIgnoreCase( "content-type" ) ) {
      break;
    }
    String metaData = newElem.getAttribute( 31 );
    if ( metaData == null ) {
      break;
    }
    int pos = metaData.indexOf( "charset" );
    if ( pos <= 0 || encodingChanged ) {
      break;
    }
    encodingChanged = true;
    pos = metaData.indexOf( '=' , pos );
    if ( pos <= 0 ) {
      break;
    }
    metaData = metaData.substring( pos+1 );
    metaData = metaData.trim();
    // If the lexer accepts the new encoding, it re-reads the input, so the document is emptied and
    // the builder reinitialized. The return skips the remaining handling of this tag.
    if ( lex.applyEncodingChange( metaData ) ) {
      // We need to clear the DDocument and start over
      doc.clear();
      doc.setDefaultCharset( metaData );
      startDocument( lex );
      return;
    }
    break;
  case 71:
    if ( curHackForm != null ) {
      curHackForm.addHackElement( newElem );
      if ( curHackForm.getParentNode() == null &&
           newElem.getParentNode() != null ) {
        newElem.getParentNode().insertBefore( curHackForm , newElem );
      }
    }
    break;
  case 66: // <pre>
    isPre          = true;
    preJustStarted = true;
    break;
  case 70: // <script>
    // Language defaults to ECMAScript. External source text (attribute 102) is loaded first and
    // inline text is appended later through addTextNode. Load failures leave only the inline text.
    scriptLanguage = newElem.getAttribute( 54 );
    if ( scriptLanguage == null ) {
      scriptLanguage = "ECMAScript"; 
    }
    scriptEvent    = newElem.getAttribute( 121 );
    scriptFor      = newElem.getAttribute( 41 );
    scriptBuffer   = new StringBuffer();
    hattr          = newElem.getAttribute( 102 );
    if ( hattr != null ) {
      try {
        String data = loadData( doc.resolveURL(hattr) );
        if ( data != null ) {
          scriptBuffer.append( data );
        }
      } catch( Exception e ) {
        // Ignore script load failures
      }
    }
    // A self-closed script has no body, so it is run or deferred right away. Otherwise the lexer
    // is told to pass the following text through raw until the end tag.
    if ( stcTag ) {
      String code = scriptBuffer.toString();
      scriptBuffer = null;
      if ( scriptFor != null && scriptEvent != null ) {
        eventScripts.addElement( scriptFor );
        eventScripts.addElement( scriptEvent );
        eventScripts.addElement( code );
      } else {
        pilot.doScriptEval( scriptLanguage, 
                            null,
                            code,
                            null, 
                            null );
      }
    } else {
      lex.reqScriptCdata();
    }
    break;
  // Style content is read raw and turned into a style sheet when addTextNode flushes it.
  case 76: // <style>
    lex.reqCdata();
    break;
  case 82:
    if ( curHackForm != null ) {
      curHackForm.addHackElement( newElem );
      if ( curHackForm.getParentNode() == null &&
           newElem.getParentNode() != null ) {
        newElem.getParentNode().insertBefore( curHackForm , newElem );
      }
    }
    break;
  }
}

public void elementAttribute( char[] ch, 
                              int attrOffset, int attrLen,
                              int prfxOffset, 
                              int valOffset, int valLen   )
{
  // Any prefixed attribute, or a name longer than 3 starting with "xml", turns on the
  // namespace-aware path in startElement.
  if ( prfxOffset > 0 ) {
    isXmlnsPending = true;
  } else if ( attrLen > 3 && 
              ch[attrOffset] == 'x' && 
              ch[attrOffset+1] == 'm' && 
              ch[attrOffset+2] == 'l' ) 
  {
    isXmlnsPending = true;
  }

  String name = new String( ch, attrOffset, attrLen );
  String data = new String( ch, valOffset, valLen );

  // When the value span starts at the name itself, the attribute has no separate value; a bare
  // "value" attribute of that kind is not stored.
  if ( attrOffset == valOffset && name.equals( "value" ) )
  {
    return;
  }

  if ( numAttrs >= attrNames.length ) {
    growAttrArrays();
  }
  attrNames [numAttrs] = name;
  attrValues[numAttrs] = data;
  numAttrs++;
}

/**
 * Doubles all three parallel arrays together so that index positions stay aligned.
 */
private final void growAttrArrays()
{
  int newSize = attrNames.length * 2;
  int    [] newIds    = new int[newSize];
  String [] newNames  = new String[newSize];
  String [] newValues = new String[newSize];
  System.arraycopy( attrIds,    0, newIds,    0, attrIds.length );
  System.arraycopy( attrNames,  0, newNames,  0, attrNames.length );
  System.arraycopy( attrValues, 0, newValues, 0, attrValues.length );
  attrIds    = newIds;
  attrNames  = newNames;
  attrValues = newValues;
}

public void endElement( char[] ch, int offset, int length, int prfxLen)
{
  if ( textBufferPos > 0 ) {
    addTextNode();
  }
  // The end tag name resolves the same way as in startElement; an undeclared prefix or unknown
  // name ignores the end tag.
  int nsId = defaultNamespace;
  if ( prfxLen > 0 ) {
    nsId = getNamespaceFromPrefix( new String( ch, offset, prfxLen-1 ) );
    if ( nsId < 0 ) {
      return;
    }
  }
  int typeId = Names.instance.getTagId( nsId , ch, offset+prfxLen, length-prfxLen );
  if ( typeId < 0 ) {
    return;
  }
  switch( typeId ) {
  case 5: // <applet>
    // Marks the applet as complete and bumps the document mutation counter.
    if ( curNode != null && curNode instanceof DAppletElement ) {
      ((DAppletElement)curNode).setLoaded();
      doc.mutation++;
    }
    break;
  case 43:
    // Under document default namespace 2, this end tag is ignored and does not close anything.
    if ( doc.defaultNamespace == 2 ) {
      return;   
    }
    break;
  case 32: // <form>
    curHackForm = null;
    break;
  case 66: // <pre>
    isPre = false;
    break;
  case 70: // <script>
    // Scripts with for and event are deferred to endDocument. Other scripts are trimmed and lose a
    // trailing "-->" before evaluation, and any content the pilot generated is fed back into the
    // lexer input.
    if ( pilot != null && scriptBuffer != null ) {
      String code = scriptBuffer.toString();
      scriptBuffer = null;
      if ( scriptFor != null && scriptEvent != null ) {
        eventScripts.addElement( scriptFor );
        eventScripts.addElement( scriptEvent );
        eventScripts.addElement( code );
      } else {
        code = code.trim();
        if ( code.endsWith("-->") ) {
          code = code.substring(0,code.length()-3);
        }
        pilot.doScriptEval( scriptLanguage, null, code, null, null );
      }
    }
    StringBuffer sb = pilot.getGeneratedContent();
    if ( sb != null ) {
      lex.insertGeneratedContent( sb );
    }
    break;
  case 86: // <title>
    if ( pilot != null ) {
      pilot.getPilotContext().firePropertyChange( "title", 
                                                  null,
                                                  doc.getTitle() );
    }
    break;
  }
  
  if ( curNode == null ) {
    return;
  }
  // Walks up from the current node to find an open, non-synthetic element with the same type;
  // synthetic elements made by the fixer are passed over. On a match, the current node moves to
  // that element's parent and its namespaces are closed.
  DNode node = curNode;
  while ( node != null ) {
    if ( node instanceof DElement ) {
      DElement dn = (DElement)node;
      if ( dn.getSynthetic() == false ) {
        if ( dn.tagId == typeId ) {
          DNode oldNode = curNode;
          curNode = dn.getParentNodeImpl();
          closeNamespaces( oldNode , curNode );
          return;
        } else {
          // A different real element that the fixer says this tag may not close stops the search,
          // so the stray end tag is ignored.
          if ( ! fixer.canCloseNodeWith( node, typeId ) ) {
            node= null;
            break;
          }
        }
      }
      node = dn.getParentNodeImpl();
    } else {
      node = node.getParentNodeImpl();
    }
  }
}


private final void addTextNode()
{
   // The text node is created with the pre flag, and the fixer chooses its parent as it does for
   // elements.
   DTextNode textNode = doc.createTextNode( textBuffer, 0 , textBufferPos, isPre );
   curNode = fixer.addChildNode( curNode , textNode );
   textBufferPos = 0;

   if ( curNode instanceof DElement ) {
     DElement newElem = (DElement)curNode;
     // Style text is parsed as CSS with a base from resolveURL(""), and parse failures are
     // ignored. Script text is appended to the open script buffer for evaluation at the end tag.
     if ( newElem.tagId == 76 ) {
       // text inside <style> becomes a style sheet
       try {
         DStyleSheet sheet = DOM.getInstance().createDStyleSheet( doc.defaultNamespace , newElem , null , null );
         new CSSBuilder().build( sheet, new CharArrayReader( textNode.text )  , doc.resolveURL("") );
         doc.addStyleSheet( sheet );
       } catch( Exception e ) {
       }
     } else if ( newElem.tagId == 70 ) {
       scriptBuffer.append( textNode.getNodeValue() );
     }
   }

}

//##################################################################
//#                                                                #
//#                 Internal text buffer methods                   #
//#                                                                #
//##################################################################

private char[] textBuffer = new char[2048];
/**
 * Number of chars of textBuffer in use; above zero means text is waiting to become a node.
 */
private int    textBufferPos;

private final void appendChars( char [] ch, int offset, int count )
{
  // Growth doubles until the text fits. For example, with capacity 2048, position 2000 and count
  // 5000, 4096 is too small, so the buffer becomes 8192.
  if ( textBufferPos + count >= textBuffer.length ) 
  {
    // grow the buffer
    int newBufferSize = textBuffer.length * 2;
    while ( textBufferPos + count > newBufferSize ) {
      newBufferSize *= 2;
    }
    char[] newBuf = new char[newBufferSize];
    System.arraycopy( textBuffer, 0 , newBuf, 0, textBufferPos );
    textBuffer = newBuf;
  }
  System.arraycopy( ch, offset, textBuffer, textBufferPos, count );
  textBufferPos += count;
}

private final void appendSpace()
{
  if ( textBufferPos + 1 >= textBuffer.length )  {
    // grow the buffer
    char[] newBuf = new char[ textBuffer.length * 2];
    System.arraycopy( textBuffer, 0 , newBuf, 0, textBufferPos );
    textBuffer = newBuf;
  }
  textBuffer[textBufferPos] = ' ';
  textBufferPos++;
}

/**
 * Copies whitespace while normalizing it: a form feed becomes a newline, a CRLF or LFCR pair
 * becomes one newline, a lone CR becomes a newline, and a tab becomes a space.
 */
private final void appendPreWhitespace( char [] ch, int start, int length ) 
{
  if ( textBufferPos + length >= textBuffer.length )  {
    // grow the buffer
    int newBufferSize = textBuffer.length * 2;
    while ( textBufferPos + length > newBufferSize ) {
      newBufferSize *= 2;
    }
    char[] newBuf = new char[ newBufferSize ];
    System.arraycopy( textBuffer, 0 , newBuf, 0, textBufferPos );
    textBuffer = newBuf;
  }
  int i =  start;
  int d =  textBufferPos;
  while ( i < start+length ) {
    char c = ch[i];
    if ( c == '\f' ) {
      c =  '\n';
    } else if ( c == '\n' ) {
      if ( i < start+length-1 &&
           ch[i+1] == '\r' ) {
        i++;
      }
    } else if ( c == '\r' ) {
      if ( i < start+length-1 &&
           ch[i+1] == '\n' ) {
        i++;
      }
      c =  '\n';
    } else if ( c == '\t' ) {
      c =  ' ';
    }
    i++;
    // a newline right after the opening <pre> is dropped
    if ( !preJustStarted || 
         d > 0 ||
         c != '\n' ) {
      textBuffer[d++] = c;
    } 
    preJustStarted = false;
  }
  textBufferPos = d;
}


//##################################################################
//#                                                                #
//#                       Data loading methods                     #
//#                                                                #
//##################################################################

final String loadData( URL absurl ) throws IOException 
{
  // Reads the whole resource into a string, decoding it with the lexer's current encoding when
  // that is supported and with the platform default otherwise.
  InputStream is = absurl.openConnection().getInputStream();
  Reader r = null;
  String enc = lex.getEncoding();
  if ( enc != null ) {
    try {
      r = Lex2.createInputStreamReader(is , enc);
    } catch( UnsupportedEncodingException e ) {
    }
  }
  if ( r == null ) {
    r = new InputStreamReader( is );
  }
  // slurp it up
  int pos = 0;
  char[] buf = new char[2048];
  // The stream is closed even when a read fails.
  try {
    int read = r.read( buf , pos , buf.length - pos );
    while ( read > 0 ) {
      pos += read;
      // A full buffer is doubled so the next read always has room.
      if ( pos == buf.length ) {
        char nb[] = new char[buf.length * 2];
        System.arraycopy(buf,0,nb,0,buf.length);
        buf = nb;
      }
      read = r.read( buf , pos , buf.length - pos );
    }
  } finally {
    r.close();
  }
  return new String( buf, 0 , pos );
}

//##################################################################
//#                                                                #
//#                       CSS2 Styling                             #
//#                                                                #
//##################################################################

final DStyleSheet linkStyleSheet( String uri, 
                                  String type,
                                  String media, 
                                  String title,
                                  DNode linkedNode ) 
{
  // A given type must equal "text/css" exactly; no type at all is accepted.
  if ( type != null ) {
    if ( ! type.equals("text/css") ) {
      return null;
    }
  }
  try {
    URL absURL = doc.resolveURL( uri );
    String css = loadData( absURL );
    // The sheet is owned by the linking node, and its title is set only when such a node exists.
    // Relative URLs inside the CSS resolve against the sheet's own absolute URL.
    DStyleSheet newSheet = DOM.getInstance().createDStyleSheet( doc.defaultNamespace , linkedNode , null , null );
    newSheet.setHref( absURL.toExternalForm() );
    if ( linkedNode != null ) {
      newSheet.setTitle( title );
    }
    if ( media != null ) {
      newSheet.getMedia().setMediaText( media );
    }
    new CSSBuilder().build( newSheet, new StringReader(css) , absURL );
    doc.addStyleSheet( newSheet );
    return newSheet; 
  } catch( Exception e ) {

  }
  return null;
}


//##################################################################
//#                                                                #
//#                       Misc                                     #
//#                                                                #
//##################################################################

private final void closeNamespaces( DNode oldNode, DNode newNode )
{
  // Pops the declarations owned by each node from oldNode up to (but not including) newNode.
  // Ownership follows nesting, so the entries are at the top of the stacks in that order. The
  // default namespace is then taken from the innermost remaining declaration.
  while ( oldNode != null && oldNode != newNode ) {
    while ( prefixDefs.empty() == false && 
            ((NSEntry)prefixDefs.peek()).node == oldNode ) {
      prefixDefs.pop();
    }
    while ( nsDefs.empty() == false && 
            ((NSEntry)nsDefs.peek()).node == oldNode ) {
      nsDefs.pop();
    }
    oldNode = oldNode.getParentNodeImpl();
  }
  if ( nsDefs.empty() ) {
    defaultNamespace = doc.defaultNamespace;
  } else {
    defaultNamespace = ((NSEntry)nsDefs.peek()).nsId;
  }
}


private final int getNamespaceFromPrefix( String prefix ) 
{
  // Searches from the top, so the innermost binding of a prefix wins; -1 means the prefix is not
  // bound.
  for ( int a = prefixDefs.size()-1 ; a >= 0 ; a-- ) {
    NSEntry e = (NSEntry)prefixDefs.elementAt(a);
    if ( e.prefix.equals( prefix ) ) {
      return e.nsId;
    }
  }
  return -1;
}

/**
 * One xmlns declaration: node is the element that declared it (null until that element is
 * created), nsId is the resolved namespace and prefix is null for a default-namespace entry.
 */
static class NSEntry
{
  DNode  node;
  int    nsId;
  String prefix;

  NSEntry( DNode node, int nsId, String prefix )
  {
    this.node   = node;
    this.nsId   = nsId;
    this.prefix = prefix;
  }
}

}
