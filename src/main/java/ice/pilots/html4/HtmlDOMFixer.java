/*
 * Places each newly parsed node into the document tree under an element that may hold it, using a
 * per-tag table of allowed children and end-tag flags. addChildNode is the entry point: do_fix_add
 * climbs from the current node through its ancestors until one accepts the new node, and test_r
 * searches the children table for chains of elements that can be inserted as synthetic wrappers.
 * The search shares its state through instance fields: the node being placed, its id, the visited
 * ids and whether required end tags stop the climb. The head, body and html flags last for the
 * fixer's lifetime, so later duplicates are merged or redirected. The node returned tells the
 * caller where later nodes should go.
 */
package ice.pilots.html4;

/**
 * This class is used to fix document tree putting nodes at correct positions
 * This class needs to know opened and closed tags.
 */
class HtmlDOMFixer {
  /**
   * Lists of allowed children tag ids; the row for a tag is selected by
   * the low byte of its elems entry
   */
  private static final int[][] elem_children =
  {
    {},
    {92, 1, 2, 3, 5, 7, 9, 10, 11, 14, 15, 18, 19, 24, 29, 31, 44, 45, 46,
     47, 50, 51, 55, 60, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 82,
     88, 89, 91},
    {92, 1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 14, 15, 17, 18, 19, 23, 24, 25, 26,
     27, 29, 30, 31, 32, 35, 36, 37, 38, 39, 40, 42, 44, 45, 46, 47, 48, 49,
     50, 51, 55, 56, 58, 59, 60, 61, 64, 66, 67, 68, 69, 70, 71, 72, 73, 74,
     75, 77, 78, 79, 82, 88, 89, 90, 91},
    {92, 1, 2, 3, 5, 7, 9, 10, 11, 14, 15, 18, 19, 24, 29, 31, 44, 45, 46,
     47, 50, 51, 55, 60, 64, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 82,
     88, 89, 91},
    {92, 1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 14, 15, 17, 18, 19, 24, 25, 26, 27,
     29, 30, 31, 32, 35, 36, 37, 38, 39, 40, 42, 44, 45, 46, 47, 49, 50, 51,
     55, 56, 58, 59, 60, 61, 64, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76,
     77, 78, 79, 82, 88, 89, 90, 91},
    {92, 2, 3, 5, 7, 9, 10, 11, 14, 15, 18, 19, 24, 29, 31, 44, 45, 46, 47,
     50, 51, 55, 60, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 82, 88, 89,
     91},
    {4, 6, 12, 17, 25, 26, 27, 30, 32, 35, 36, 37, 38, 39, 40, 42, 49, 56,
     58, 59, 61, 64, 66, 79, 90},
    {92, 1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 14, 15, 17, 18, 19, 24, 25, 26, 27,
     29, 30, 31, 32, 35, 36, 37, 38, 39, 40, 42, 44, 45, 46, 47, 49, 50, 51,
     55, 56, 58, 59, 60, 61, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75,
     77, 78, 79, 82, 88, 89, 90, 91},
    {92, 1, 2, 3, 7, 10, 14, 15, 18, 19, 24, 29, 44, 45, 46, 47, 50, 51, 55,
     67, 68, 69, 70, 71, 73, 74, 75, 82, 88, 89, 91},
    {22, 28},
    {25, 53, 56, 61, 90},
    {92, 1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 14, 15, 17, 18, 19, 24, 25, 26, 27,
     29, 30, 31, 35, 36, 37, 38, 39, 40, 42, 44, 45, 46, 47, 49, 50, 51, 55,
     56, 58, 59, 60, 61, 64, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78,
     79, 82, 88, 89, 90, 91},
    {92, 1, 2, 3, 5, 7, 9, 10, 11, 14, 15, 18, 19, 24, 29, 31, 44, 45, 46,
     47, 50, 55, 60, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 82, 88, 89, 91},
    {62, 63, 70},
    {63},
    {92},
    {92, 1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 14, 15, 17, 18, 19, 24, 25, 26,
     27, 29, 30, 31, 32, 35, 36, 37, 38, 39, 40, 42, 44, 45, 46, 47, 49,
     50, 51, 52, 55, 56, 58, 59, 60, 61, 64, 66, 67, 68, 69, 70, 71, 72,
     73, 74, 75, 77, 78, 79, 82, 88, 89, 90, 91},
    {92, 2, 3, 4, 5, 7, 9, 10, 11, 12, 14, 17, 18, 19, 24, 25, 26, 27, 29,
     31, 35, 36, 37, 38, 39, 40, 42, 44, 46, 50, 55, 56, 58, 59, 60, 61,
     64, 66, 67, 68, 69, 70, 72, 73, 74, 75, 77, 78, 79, 88, 89, 90, 91},
    {16, 20, 21, 70, 80, 83, 85},
    {70, 76, 87},
    {20},
    {70, 76, 81, 84},
    {8, 49, 54, 57, 60, 70, 76, 86},
    {92},
    {13, 34, 41, 58, 70},
    {33, 34, 58},
    {43},
    {92, 1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 13, 14, 15, 17, 18, 19, 24, 25,
     26, 27, 29, 30, 31, 32, 35, 36, 37, 38, 39, 40, 42, 44, 45, 46, 47,
     49, 50, 51, 55, 56, 58, 59, 60, 61, 64, 66, 67, 68, 69, 70, 71, 72,
     73, 74, 75, 76, 77, 78, 79, 82, 88, 89, 90, 91},
  };

  // per tag name id: low byte selects the elem_children row, upper bits hold the tag flags
  private static final int[] elems = new int[93];
  static {
    // Example of the layout: 0x705 for id 1 selects elem_children row 5 and sets the 0x100, 0x200
    // and 0x400 flags. Entry 92 is never assigned and stays 0, which test_r treats as having no
    // allowed children.
    elems[0] = 0x1a;
    elems[1] = 0x705;
    elems[2] = 0x301;
    elems[3] = 0x301;
    elems[4] = 0x303;
    elems[5] = 0x307;
    elems[6] = 0x200;
    elems[7] = 0x701;
    elems[8] = 0x200;
    elems[9] = 0x200;
    elems[10] = 0x301;
    elems[11] = 0x301;
    elems[12] = 0x704;
    elems[13] = 0x2;
    elems[14] = 0x200;
    elems[15] = 0x311;
    elems[16] = 0x301;
    elems[17] = 0x704;
    elems[18] = 0x301;
    elems[19] = 0x701;
    elems[20] = 0x200;
    elems[21] = 0x214;
    elems[22] = 0x204;
    elems[23] = 0x304;
    elems[24] = 0x301;
    elems[25] = 0x70a;
    elems[26] = 0x704;
    elems[27] = 0x709;
    elems[28] = 0x1;
    elems[29] = 0x301;
    elems[30] = 0x310;
    elems[31] = 0x701;
    elems[32] = 0x70b;
    elems[33] = 0x200;
    elems[34] = 0x319;
    elems[35] = 0x701;
    elems[36] = 0x701;
    elems[37] = 0x701;
    elems[38] = 0x701;
    elems[39] = 0x701;
    elems[40] = 0x701;
    elems[41] = 0x16;
    elems[42] = 0x200;
    elems[43] = 0x18;
    elems[44] = 0x701;
    elems[45] = 0x304;
    elems[46] = 0x200;
    elems[47] = 0x200;
    elems[48] = 0x304;
    elems[49] = 0x200;
    elems[50] = 0x301;
    elems[51] = 0x30c;
    elems[52] = 0x301;
    elems[53] = 0x204;
    elems[54] = 0x200;
    elems[55] = 0x306;
    elems[56] = 0x30a;
    elems[57] = 0x200;
    elems[58] = 0x31b;
    elems[59] = 0x31b;
    elems[60] = 0x307;
    elems[61] = 0x70a;
    elems[62] = 0x30e;
    elems[63] = 0x20f;
    elems[64] = 0x201;
    elems[65] = 0x200;
    elems[66] = 0x308;
    elems[67] = 0x301;
    elems[68] = 0x301;
    elems[69] = 0x301;
    elems[70] = 0x317;
    elems[71] = 0x30d;
    elems[72] = 0x701;
    elems[73] = 0x701;
    elems[74] = 0x301;
    elems[75] = 0x701;
    elems[76] = 0x317;
    elems[77] = 0x301;
    elems[78] = 0x301;
    elems[79] = 0x312;
    elems[80] = 0x13;
    elems[81] = 0x204;
    elems[82] = 0x30f;
    elems[83] = 0x213;
    elems[84] = 0x204;
    elems[85] = 0x213;
    elems[86] = 0x30f;
    elems[87] = 0x215;
    elems[88] = 0x701;
    elems[89] = 0x701;
    elems[90] = 0x70a;
    elems[91] = 0x701;
  }

  /**
   * Tag flags stored in the upper bits of elems entries.
   */
  private static final int START_TAG_REQUIRED_MASK = 0x200 ,

                           END_TAG_REQUIRED_MASK = 0x100,

                           // end tag may be omitted even though it is marked required
                           END_TAG_OPTION_MASK = 0x400,

                           TAG_ID_MASK = 0xff;

  /**
   * When set, elements with a required end tag are not closed implicitly
   * while looking for a place for the new node.
   */
  private boolean check_required = true;

  /**
   * Guards against duplicate head, body and html elements
   */
  private boolean head_exists = false,
                  body_exists = false,
                  html_exists = false;

  // used to find proper map for <area> elem
  private DMapElement latestMap;

  /**
   * Used to create synthetic elements and to find the existing head, body and document element.
   */
  private DDocument doc;

  HtmlDOMFixer(DDocument doc) {
    this.doc = doc;
  }

  /**
   * A node that already has children always allows it. Otherwise the walk climbs only while the
   * node is its parent's first child, and returns false if any node on that chain has id 64, 26 or
   * 81.
   */
  boolean isFirstWhitespaceAllowed(DNode node) {
    if (node.getFirstChild() != null) {
      return true;
    }
    for (; node != null; ) {
      int tagid = node.getNameId();
      if (tagid == 64 || tagid == 26 || tagid == 81) {
        return false;
      }
      DNode parent = node.getParentNodeImpl();
      if (parent == null ||
        parent != null && parent.getFirstChild() != node) {
        break;
      }
      node = parent;
    }
    return true;
  }

  /**
   * Checks if an opened tag may be closed implicitly when the tag
   * with the given id is scanned.
   */
  boolean canCloseNodeWith(DNode tag, int curr_tagid) {
    // Ids 59 and 58 may close any open tag, whatever that tag's flags are.
    if (curr_tagid == 59)
      return true;
    if (curr_tagid == 58)
      return true;
    int tagid = tag.getNameId();
    // Ids past the table have no flags and are treated as not closable.
    if (tagid >= elems.length) {
      return false;
    }
    // The option bit is tested first, so an entry such as 0x701, which has both end-tag bits,
    // counts as closable. Only end-tag-required without the option bit returns false.
    int elem_parent = elems[tagid];
    // can be closed immediatly,
    if ((elem_parent & END_TAG_OPTION_MASK) != 0) {
      return true;
    } // required closed
    else if ((elem_parent & END_TAG_REQUIRED_MASK) != 0) {
      return false;
    }
    else {
      return true;
    }
  }

  /**
   * Adds child node to DOM tree,
   */
  DNode addChildNode(DNode node, DNode modified) {
    // Sets the shared search fields before each placement, so one fixer must not be used for two
    // placements at once.
    nodeToAdd = modified;
    toFindId = modified.getNameId();
    check_required = true;
    // The first pass refuses to climb past elements whose end tag is required.
    DNode parent = do_fix_add(node, modified);
    if (parent == null) {
        // retry, allowing elements with required end tags to be closed
        check_required = false;
        parent = do_fix_add(node, modified);
        if (parent == null) {
            // When both passes fail under ids 79, 87 or 80, the new node is inserted before the
            // nearest ancestor with id 79, in that ancestor's parent.
            int nameId = node.getNameId();
            if (nameId == 79 || nameId == 87 || nameId == 80) {
                DNode n = node;
                while (n != null && n.getNameId() != 79) {
                    n = n.getParentNodeImpl();
                }
                DNode parentNode = n.getParentNodeImpl();
                if (parentNode != null) {
                    parentNode.insertBefore(modified, n);
                }
            }
        }
        if (parent == null) {
            // The caller always gets a node back. In this case modified may not have been attached
            // anywhere.
            parent = node;
        }
    }
    return parent;
  }

  /**
   * Returns the node that should receive later children: modified if its row is non-zero,
   * otherwise its parent. Returns null when no ancestor may take it under the current
   * check_required setting.
   */
  private DNode do_fix_add(DNode start, DNode modified) {
    int nindex = start.getNameId();
    // Under id 59, or under id 58 for anything but 33 and 34, start is returned and modified is
    // not appended.
    if (nindex == 59) {
      return start;
    }
    if (nindex == 58 && toFindId != 33 && toFindId != 34) {
      return start;
    }
    // Out-of-range ids skip all checks and are appended directly at the end.
    if (nindex < elems.length && toFindId < elems.length) {
      int register = elems[nindex];
      if (register >= 0) {
        // First case: start lists the id directly in its row, so no wrappers are needed.
        int[] elchild = elem_children[register & TAG_ID_MASK];
        for (int i=0; i<elchild.length; i++) {
          if (elchild[i] == toFindId) {
            // If head or body already exists, the existing element is returned instead of
            // appending a second one. A repeated html yields null.
            if (toFindId == 41) {
              if (head_exists) {
                return start.doc.getHead();
              } else {
                head_exists = true;
              }
            } else
            if (toFindId == 13) {
              if (body_exists) {
                return (DNode)start.doc.getBody();
              }
              body_exists = true;
            } else
            if (toFindId == 43) {
              if (html_exists) {
                return null;
              }
              html_exists = true;
            }
            start.appendChild(this.nodeToAdd);
            // Example: id 6 has entry 0x200, so its row is 0, and start (its new parent) is
            // returned rather than the childless element.
            if ((elems[modified.getNameId()] & TAG_ID_MASK) != 0) {
              return modified;
            }
            else {
              return modified.getParentNodeImpl();
            }
          }
        }
      }
      // Empty text is dropped and start is kept. Duplicate html and head fail the search, and a
      // duplicate body has its attributes merged into the existing body.
      if (toFindId == 92) {
        if (((DTextNode)modified).isEmpty()) {
          return start;
        }
      } else
      if (toFindId == 43) {// html
        if (html_exists) {
          return null;
        }
        html_exists = true;
      } else
      if (toFindId == 41) {// head
        if (head_exists) {
          return null;
        }
        head_exists = true;
      } else
      if (toFindId == 13) {// body
        if (body_exists) {
          DElement body = (DElement)doc.getBody();
          DElement mbody = (DElement)nodeToAdd;
            if (body != null && mbody != null) {
              body.copyAttrsFrom(mbody);
            } else if (body == null && mbody != null) {
              doc.getDocumentElement().appendChild(mbody);
              return mbody;
            }
          return null;
        }
        body_exists = true;
      }
      // The latest id 55 element is remembered, so a later id 6 outside it is appended to that
      // element instead.
      if (toFindId == 55) {
        latestMap = (DMapElement)modified;
      } else
      if (toFindId == 6 && nindex != 55 && latestMap != null) { // area
        latestMap.appendChild(modified);
        return start;
      }
      // Fresh visited flags for each search stop test_r from revisiting an id, which would
      // otherwise recurse forever through cyclic rows.
      checked = new boolean[elems.length];
      DNode first = start;
      // Each iteration tests start, then either places the node or moves start to its parent,
      // updating nindex.
      for (; start != null; ) {
        int startTagid = elems[nindex] & TAG_ID_MASK;
        // An empty element with row 10 receives id 64 directly. Anything else except 53 is wrapped
        // in a new synthetic id 53 element.
        if (startTagid == 10 && toFindId != 53 &&
            !start.hasChildNodes()) {
          if (toFindId == 64) {
            start.appendChild(modified);
            return modified;
          }
          // wrap the node into a synthetic element
          DElement li = doc.createElement(53);
          start.appendChild(li);
          li.setSynthetic(true);
          li.appendChild(modified);
          return modified;
        } else
        if (startTagid == 10 && modified instanceof DTextNode) {
          // Text under a row 10 element is retried from its parent with the same shared fields.
          return do_fix_add( (DNode)start.getParentNode(), modified);
        } else
        if (nindex == 1 && toFindId == 64) {
          start.appendChild(modified);
          return modified;
        }
        // An id 53 node not directly under id 53 looks for an enclosing id 53 ancestor.
        if (toFindId == 53 && nindex != 53) {
          if (nindex == 64) {
            // Inside 64 inside 53, the new node becomes a sibling of that 53, under the
            // grandparent.
            DNode node = start.getParentNodeImpl();
            if (node.getNameId() == 53) {
              DNode node1 = node.getParentNodeImpl();
              node1.appendChild(modified);
              return modified;
            }
          }
          // prev trails node by one level, so when an id 53 ancestor is found, prev is its child
          // on the path from start.
          DNode node = start, prev = node;
          do {
            node = node.getParentNodeImpl();
            if (node == null)
              break;
            int parentId = node.getNameId();
            if (parentId == 53) {
              // A synthetic ancestor only loses its synthetic flag and first is returned;
              // otherwise the subtree under it is moved into the new node, which goes to the
              // ancestor's parent.
              if(((DElement)node).getSynthetic()) {
                ((DElement)node).setSynthetic(false);
              } else {
                node.removeChild(prev);
                nodeToAdd.appendChild(prev);
                node = node.getParentNodeImpl();
                node.appendChild(nodeToAdd);
              }
              return first;
            }
            nindex = parentId;
            prev = node;
          } while (true);
          // No id 53 ancestor was found: the node is wrapped in a synthetic id 90 element with a
          // left margin, unless the last id reached was 90.
          if (nindex != 90) {
            DElement ul = doc.createElement(90);
            ul.setAttribute("style", "margin-left: 13px");
            start.appendChild(ul);
            ul.setSynthetic(true);
            ul.appendChild(modified);
            return modified;
          }
        }
        else if (nindex == 31) {
          // Under id 31, these four ids are attached with appendChildImpl and no further checks.
          if (toFindId == 90 ||
            toFindId == 64 ||
            toFindId == 17 ||
            toFindId == 27
            ) {
            start.appendChildImpl(modified);
            return modified;
          }
        } else
        if (toFindId == 53 && nindex == 53) {
          // A second id 53 directly under id 53 becomes its sibling.
          start.getParentNodeImpl().appendChild(nodeToAdd);
          return modified;
        }
        // test_r may replace nodeToAdd with its outermost synthetic wrapper, or set it to null
        // once it is already placed in an existing head or body.
        if (test_r(nindex)) {
          if (nodeToAdd != null) {
            start.appendChild(nodeToAdd);
          }
          if ((elems[modified.getNameId()] & TAG_ID_MASK) != 0) {
            return modified;
          } else {
            return modified.getParentNodeImpl();
          }
        } else if (start != null) {
          // Climbing past an element with a required end tag fails on the first pass, and on the
          // second pass unless the option bit is set.
          if ((elems[nindex] & END_TAG_REQUIRED_MASK) != 0) {
            if (check_required) {
              return null;
            } else if ((elems[nindex] & END_TAG_OPTION_MASK) == 0) {
              return null;
            }
          }
          // Text never climbs; if start cannot take it, the search fails.
          if (toFindId == 92) {
            return null;
          }
          start = start.getParentNodeImpl();
          if (start != null) {
            nindex = start.getNameId();
            // An id 81 meeting an ancestor with id 81 is merged into that ancestor by copying
            // attributes instead of being added.
            if (toFindId == 81) {
              if (nindex == toFindId) {
                ((DElement)start).copyAttrsFrom((DElement)modified);
                return start;
              }
            }
          }
        }
      }
      // Reached only after climbing past the root.
      return null;
    }
    start.appendChild(modified);
    // Text returns its parent so later nodes keep going to the same element.
    if (toFindId == 92) {
      return start;
    }
    return modified;
  }

  /**
   * Id of the node being placed, fixed for the whole search even while nodeToAdd is being wrapped.
   */
  private int toFindId;

  /**
   * Starts as the new node, then becomes the outermost synthetic wrapper, or null once test_r has
   * placed it.
   */
  private DNode nodeToAdd;

  /**
   * Indexed by tag id. Reset in do_fix_add before each climb.
   */
  private boolean[] checked;

  /**
   * Returns true if toFindId can sit under nameId, either directly or inside a chain of synthetic
   * elements built while the recursion unwinds.
   */
  private final boolean test_r(int nameId) {
    int register = elems[nameId];
    // A zero entry, such as text id 92, has no allowed children.
    if (0 == register) {
      checked[nameId] = true;
      return false;
    }
    int[] child = elem_children[register & TAG_ID_MASK];
    for (int i=0; i<child.length; i++) {
      if (child[i] == toFindId) {
        return true;
      }
    }
    // Marked before recursing so a row that leads back to this id is skipped.
    checked[nameId] = true;
    for (int i=0; i<child.length && nodeToAdd != null; i++) {
      int childId = child[i];
      // Children needing a start tag are not created synthetically. On the second pass id 87 is
      // the exception.
      if (checked[childId] || (check_required || childId != 87) &&
          (elems[childId] & START_TAG_REQUIRED_MASK) != 0) {
        continue;
      }
      // Example: if row A lacks X but lists B, whose row lists X, then test_r(A) succeeds through
      // B, the node gets wrapped in a synthetic B, and do_fix_add appends that B.
      if (test_r(childId)) {
        // wrap nodeToAdd into a synthetic element of this child type
        if (nodeToAdd == null) {
          return true;
        }
        // An existing head takes the node directly, or a synthetic head is created if none is
        // found. nodeToAdd becomes null, so do_fix_add appends nothing.
        if (childId == 41) {
          if (head_exists) {
            DNode node = doc.getHead();
              if (node != null) {
                node.appendChild(nodeToAdd);
                nodeToAdd = null;
              } else {
                DElement el = doc.createElement(childId);
                doc.getDocumentElement().appendChild(el);
                el.setSynthetic(true);
                el.appendChild(nodeToAdd);
                nodeToAdd = null;
              }
            return true;
          }
          head_exists = true;
        } else if (childId == 13) {
          // An existing body takes the node. If no body is found, the node is left unattached.
          if (body_exists) {
            DNode node = (DElement)doc.getBody();
            if (node != null) {
              node.appendChild(nodeToAdd);
            }
            nodeToAdd = null;
            return true;
          }
          body_exists = true;
        } else if (childId == 43) {
          // A second html may not be synthesized, so this path fails and the loop tries the next
          // child.
          if (html_exists) {
            return false;
          }
          html_exists = true;
        }
        // Each level that returns true adds one wrapper, so deeper chains nest from the innermost
        // level outwards.
        DElement el = doc.createElement(childId);
        el.setSynthetic(true);
        el.appendChild(nodeToAdd);
        nodeToAdd = el;
        return true;
      }
    }
    return false;
  }
}
