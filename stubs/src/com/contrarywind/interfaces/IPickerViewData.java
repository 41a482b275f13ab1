// Stand-in for Android-PickerView's item contract (com.contrarywind.interfaces), which no registry serves.
package com.contrarywind.interfaces;

public interface IPickerViewData {
    String getPickerViewText();
}
