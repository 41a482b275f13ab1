/*
 * Holds one top-level picker entry: a name and a list of CityBean children, each with its own name
 * and a list of area strings. getPickerViewText hands the name to the picker as the label it
 * displays.
 */
package com.callevex.moyu.bean;

import com.contrarywind.interfaces.IPickerViewData;

import java.util.ArrayList;
import java.util.List;

public class JsonBean implements IPickerViewData {

    public String name;
    public List<CityBean> city;
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * On the first call with city null, creates and stores an empty list, so callers always get a
     * list; getArea has no such guard and can return null.
     */
    public List<CityBean> getCityList() {
        if (city==null) {
            city = new ArrayList<>();
        }
        return city;
    }

    public void setCityList(List<CityBean> city) {
        this.city = city;
    }

    @Override
    public String getPickerViewText() {
        return this.name;
    }

    public static class CityBean {
        public String name;
        public List<String> area;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<String> getArea() {
            return area;
        }

        public void setArea(List<String> area) {
            this.area = area;
        }
    }

}
