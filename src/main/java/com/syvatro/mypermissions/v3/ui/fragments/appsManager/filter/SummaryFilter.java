/*
 * Returns a new list of every app that is neither trusted nor certified, in input order, without
 * sorting.
 */
package com.syvatro.mypermissions.v3.ui.fragments.appsManager.filter;

import com.syvatro.mypermissions.managers.socialService.SocialAppBean;
import com.syvatro.mypermissions.v3.ui.fragments.appsManager.FragmentV3_AppsList;

import java.util.ArrayList;
import java.util.List;

public class SummaryFilter extends FragmentV3_AppsList.AppFilter {
    @Override
    public ArrayList<SocialAppBean> filter(List<SocialAppBean> apps) {
        ArrayList<SocialAppBean> finalList = new ArrayList<>();
        for (SocialAppBean app : apps){
            // This test is the exact complement of the trusted filter's, so between them the two
            // lists cover every app once.
            if ( !app.isTrusted() && !app.isCertified()){
                finalList.add(app);
            }
        }
        return finalList;
    }
}
