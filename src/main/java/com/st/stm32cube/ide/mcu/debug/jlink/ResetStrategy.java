/*
 * Describes one J-Link reset strategy as a display name, a launch attribute value, and two lists
 * of extra GDB commands and command-line options. The shorter constructors chain to the full one
 * and fill each missing list with an empty one. The static find method looks a strategy up in a
 * list by name or by attribute value.
 */
package com.st.stm32cube.ide.mcu.debug.jlink;

import java.util.Collections;
import java.util.List;

/*
 * A J-Link reset strategy: its display name, launch attribute value,
 * GDB commands and command line options.
 */

class ResetStrategy {
  private String displayName;
  private String launchAttribute;
  
  private List<String> gdbCommands ;
  private List<String> cmdOptions ;

  public ResetStrategy(String displayName, String launchAttribute) {
    // Collections.emptyList gives an immutable list, so lists from the shorter constructors cannot
    // be added to.
    this(displayName, launchAttribute,  Collections.<String>emptyList() ) ;
  }
  
  public ResetStrategy(String displayName, String launchAttribute, List<String> gdbCommands ) {
    this( displayName, launchAttribute, gdbCommands, Collections.<String>emptyList() ) ;
  }
  
  public ResetStrategy(String displayName, String launchAttribute, List<String> gdbCommands, List<String> cmdOptions ) {
    this.displayName = displayName;
    this.launchAttribute = launchAttribute;
    // The lists are stored as given, not copied, and the getters hand back that same list.
    this.gdbCommands = gdbCommands ;
    this.cmdOptions = cmdOptions ;
  }

  public String getDisplayName() {
    return displayName;
  }
  public String getLaunchAttribute() {
    return launchAttribute;
  }
  public List<String> getGDBCommands() {
    return gdbCommands ;
  }
  
  public List<String> getCmdOptions() {
    return cmdOptions ;
  }

  /**
   * Linear scan that returns the first match, so with duplicate keys the earlier entry wins; it
   * returns null when nothing matches or the list is empty.
   */
  public static ResetStrategy find(String key, List<ResetStrategy> list, ResetStrategySearchKey fieldToUse ) {
    for( ResetStrategy st : list ) {
      switch( fieldToUse ) {
        case NAME:
          if( st.getDisplayName().equals(key) ) { return st ; }
          break ;
        case ATTRIBUTE:
          if( st.getLaunchAttribute().equals(key) ) { return st ; }
          break ;
        default:
          break ;
      }
    }
    return null ;
  }
  
  public enum ResetStrategySearchKey {
        NAME, ATTRIBUTE
  }
}
