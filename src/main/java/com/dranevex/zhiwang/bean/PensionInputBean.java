/*
 * Pension input values kept as strings, each prefilled from PensionUtil when the object is built.
 */
package com.dranevex.zhiwang.bean;

import com.dranevex.zhiwang.util.PensionUtil;

import java.io.Serializable;

public class PensionInputBean implements Serializable {
    public String age;
    public String seniority;
    public String income;
    public String location;
    public String retireAge;

    /**
     * Each field is read from PensionUtil at construction, so a new instance reflects whatever
     * that class returns at that moment. Later changes there do not update existing instances.
     */
    public PensionInputBean () {
        age = PensionUtil.getAge();
        seniority = PensionUtil.getSeniority();
        income = PensionUtil.getIncome();
        location = PensionUtil.getLocation();
        retireAge = PensionUtil.getRetirementAge();
    }

}
