/*
 * Serializable pension calculation result holding an array of PensionProgram options and one
 * investment advice block.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class PensionCalculateResult implements Serializable {

    public PensionProgram[] programs;
    public PensionInvestmentAdvice investment_advice;
}
