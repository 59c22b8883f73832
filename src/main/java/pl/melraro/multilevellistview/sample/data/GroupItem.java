/*
 * Menu item for an entry with children, carrying a nesting depth that stays 0 until setLevel is
 * called.
 */
package pl.melraro.multilevellistview.sample.data;

import org.json.JSONObject;

/**
 * Sample menu item complex entry.
 */
public class GroupItem extends BaseItem
{

 private int mLevel = 0;

 public GroupItem(String name, JSONObject item )
 {

  super(name, item);

 }

 public void setLevel(int level)
 {

   mLevel = level;

 }

 public int getLevel()
 {

   return mLevel;

 }

}
