/*
 * Lists item kinds, each with a numeric id and a text label, and lets either one be looked up to
 * find its constant.
 */
package com.renladex.gsoclient.ClientUI;

public class GSOClasses
{
  public enum ITEMCLASS
  {
    CHARACTER(1, "CHARACTER"),
    FACTION(2, "FACTION"),
    PLANT(3, "PLANT"),
    PLANTCLASS(4, "PLANTCLASS"),
    ACHIEVEMENT(5, "ACHIEVEMENT"),
    CAMPAIGN(6, "CAMPAIGN"),
    REGION(7, "REGION");

    private final int id;
    private final String label;

    private ITEMCLASS(int id, String label)
    {
      this.id = id;
      this.label = label;
    }

    public int id()
    {
      return id;
    }

    @Override
    public String toString()
    {
      return label;
    }

    /**
     * The label match ignores case, so "faction" gives FACTION. An unknown or null string returns
     * null.
     */
    public static ITEMCLASS fromString(String str)
    {
      for (ITEMCLASS e : values())
        if (e.toString().equalsIgnoreCase(str))
          return e;
      return null;
    }

    /**
     * A linear scan over the constants; an id outside 1–7 returns null.
     */
    public static ITEMCLASS fromId(int id)
    {
      for (ITEMCLASS e : values())
        if (e.id == id)
          return e;
      return null;
    }
  }
}
