/*
 * Holds one boolean flag plus a list of boolean sub-flags and carries them through a Parcel.
 * writeToParcel writes the flag, then the sub-flag count, then each sub-flag as 0 or 1.
 * readFromParcel reads them back in that same order.
 */
package com.galleza.mlearningx.ui.adapters;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SelectedItem implements Parcelable {
   public ArrayList<Boolean> subItems = new ArrayList<>();
   public boolean item;

   public static final Parcelable.Creator<SelectedItem> CREATOR = new Parcelable.Creator<SelectedItem>() {
      @Override
      public SelectedItem createFromParcel(Parcel source) {
         return new SelectedItem(source);
      }

      @Override
      public SelectedItem[] newArray(int size) {
         return new SelectedItem[size];
      }
   };
   @Override
   public int describeContents() {
      return 0;
   }

   public SelectedItem() {}

   public SelectedItem(boolean value) {
      this();
      this.item = value;
   }

   private SelectedItem(Parcel source) {
      this();
      readFromParcel(source);
   }
   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(item ? 1 : 0);
      dest.writeInt(subItems.size());
      for (Boolean value : subItems) {
         dest.writeInt(value ? 1 : 0);
      }
   }

   public void readFromParcel(Parcel source) {
      // Any positive int reads as true. The existing sub-flags are cleared before the stored count
      // is read, so reading replaces the list rather than appending to it.
      item = source.readInt() > 0;
      subItems.clear();
      int sz = source.readInt();
      for (int i=0; i<sz; i++)
         subItems.add(source.readInt() > 0);
   }
}
