/*
 * Generates arithmetic, solve-for-x and percentage questions at one of four difficulty levels,
 * along with nine evenly spaced multiple-choice answers. A caller first runs generateProblem, or
 * one generator directly, which stores the question text in equation and the correct value in
 * answer. The solve and percent generators may also set choiceDiff, shiftChoices and setRange19.
 * generateChoices then reads those fields to build the choices array around the answer. The solve
 * helpers genMultX and genAddX depend on x, y and the range fields that generateProblemSolve sets
 * just before calling them, and each new problem overwrites the previous one's fields.
 */
package com.av.mac;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MathEngine {
    public static final String PREFS_NAME = "MathAlarmClockPrefs";
    /**
     * Number of answer choices; generateChoices fills exactly this many slots, and its fixed-range
     * branch yields the values 1 to NUM_CHOICES.
     */
    public static final int NUM_CHOICES = 9;
    /**
     * Difficulty codes double as indexes into the difficulties label array, so the two must keep
     * the same order.
     */
    public static final int EASY = 0;
    public static final int MEDIUM = 1;
    public static final int HARD = 2;
    public static final int EXPERT = 3;
    public static final String[] difficulties = {"Easy", "Medium", "Hard", "Expert"};   // labels of difficulty levels
    /**
     * Correct value for the current problem, read by getAnswer and generateChoices.
     */
    int answer;
    /**
     * Set true only for percent questions that ask for the percentage, so generateChoices slides
     * the list down until its top value is at most 100.
     */
    boolean shiftChoices = false;    // Boolean to define shifting choices to below 100
    /**
     * Starts at -1; any value below 1 makes generateChoices pick 1 or 2 and keep that pick for
     * later calls.
     */
    int choiceDiff = -1;   // number between answers in multiple choice questions
    String equation;    // equation for math problem
    /**
     * For solve problems, x is the unknown (and the answer) and y is the value each side of the
     * equation evaluates to; generateChoices also reuses x as a loop counter.
     */
    private int x, y;
    /**
     * Half-open ranges [minLow, maxLow) and [minHigh, maxHigh) passed to randInt by the solve
     * generator and its two helpers.
     */
    private int maxLow, minLow, maxHigh, minHigh;
    /**
     * When true, generateChoices ignores the answer and returns the fixed choices 1 to 9; the
     * solve generator sets it for Easy, Medium and Hard, where x is at most 8.
     */
    boolean setRange19 = false;
    /**
     * Shared generator behind the randInt and randBool wrappers; generateProblemRegular declares
     * its own local Random objects instead.
     */
    Random aRand = new Random();
    /**
     * Enabled problem kinds; generateProblem chooses only among those that are true.
     */
    boolean reg, solve, perc;
    /**
     * Previous regular problem text, kept without the trailing '=', so the next regular problem is
     * redrawn until it differs.
     */
    String lastEqu;
    /**
     * Coefficient from the most recent genMultX(true), so a second multiplied side can be given a
     * different coefficient.
     */
    int lastMult;

    /**
     * Returns the array built by the last generateChoices call, or null if none has been built.
     */
    public int[] getChoices() {
        return choices;
    }

    int choices[] = null;
    int difficulty;    //0=easy, 1=medium, 2=hard, 3=expert

    /**
     * Stores the level and flags only; no problem exists until a generator runs, so getProblem
     * returns null before then.
     */
    protected MathEngine(int Diff, boolean reg, boolean solve, boolean perc) {
        this.reg = reg;
        this.solve = solve;
        this.perc = perc;
        this.difficulty = Diff;
    }

    public String getProblem() {
        return this.equation;
    }

    /**
     * At least one of reg, solve or perc must be true; with none the list stays empty and
     * Random.nextInt(0) throws IllegalArgumentException. Returns the stored equation, which for
     * regular problems lacks the '=' that generateProblemRegular adds to its own return value.
     */
    public String generateProblem()
    {
        LogSD.log("", Thread.currentThread().getStackTrace(), true);

        List<Integer> checkList = new ArrayList<>();
        // Only the solve generator sets setRange19 and only the percent generator sets
        // shiftChoices, so both are cleared before every problem. Calling a generator directly
        // skips this reset.
        this.setRange19 = false;
        this.shiftChoices = false;

        // Codes 0, 1 and 2 match the switch cases below; for example, with only solve and perc
        // enabled the list is [1, 2] and each kind has an even chance.
        if (reg) checkList.add(0);
        if (solve) checkList.add(1);
        if (perc) checkList.add(2);

        int randomNum = checkList.get(aRand.nextInt(checkList.size()));
        switch (randomNum)
        {
            case 0: generateProblemRegular(); break;
            case 1: generateProblemSolve(); break;
            case 2: generateProblemPercent(); break;
            default: break;
        }

        return this.equation;
    }


    /**
     * Builds a linear equation whose solution is x. Easy and Medium give one expression set equal
     * to the number y. Hard and Expert give two different expressions that both evaluate to y at
     * x. The answer is x, and the choice spacing is 1.
     */
    public String generateProblemSolve()
    {
        String tempA, tempB;
        String tempEqu;
        boolean lastAdd = false;

        LogSD.log("", Thread.currentThread().getStackTrace(), true);

        // Easy gives x from 1 to 5 and y from 2 to 14; Medium and Hard give x from 2 to 8 and y
        // from 2 to 74; Expert gives x from 6 to 19 and y from 2 to 199.
        if (difficulty == EASY)
        {
            maxLow = 6;
            minLow = 1;
            maxHigh = 15;
            minHigh = 2;
            setRange19 = true;
        }
        else if (difficulty == MEDIUM || difficulty == HARD)
        {
            maxLow = 9;
            minLow = 2;
            maxHigh = 75;
            minHigh = 2;
            setRange19 = true;
        }
        else if (difficulty == EXPERT)
        {
            maxLow = 20;
            minLow = 6;
            maxHigh = 200;
            minHigh = 2;
        }

        this.x = randInt(minLow, maxLow);
        this.y = randInt(minHigh, maxHigh);



        // The left side takes either the multiplication form or the addition form; lastAdd records
        // the addition case so that the right side is then forced into the multiplication form.
        if (randBool())
        {
            tempB = genMultX(true);
        }
        else
        {
            lastAdd = true;
            tempB = genAddX();
        }

        if (difficulty == EASY || difficulty == MEDIUM)
        {
            //generate just second side
            tempEqu = tempB + " = " + y;
        }
        else
        {
            //generate both sides
            do {
                // After an additive left side the right side is always multiplicative; otherwise
                // it is multiplicative with a coefficient different from the left's, or additive.
                // The loop redraws until the two texts differ, so an equation never reads "E = E".
                if (randBool() || lastAdd) {
                    if (!lastAdd) {
                        tempA = genMultX(false);
                    } else {
                        tempA = genMultX(true);
                    }
                } else {
                    //add option
                    tempA = genAddX();
                }
            } while(tempB.equalsIgnoreCase(tempA));
            tempEqu = tempB + " = " + tempA;
        }

        this.equation = tempEqu;
        this.answer = this.x;
        // With spacing 1 and setRange19 false, Expert choices are consecutive integers around x.
        setChoiceDiff(1);
        return this.equation;
    }


    /**
     * Redrawing until a differs from lastMult needs the low range to hold more than one value, or
     * the loop never ends.
     */
    private String genMultX(boolean setLast)
    {
        LogSD.log("", Thread.currentThread().getStackTrace(), true);

        int a, b;
        String ret;

        if (setLast) {
            a = randInt(minLow, maxLow);
            lastMult = a;
        } else
        {
            do
            {
                a = randInt(minLow, maxLow);
            } while (a == lastMult);
        }

        // Offset b makes a*x + b equal y; for example, x=3, y=10, a=4 gives b=-2 and the text
        // "(4*x)-2".
        b = (y) - (this.x * a);
        if (randBool())
        {
            ret = "(" + a + "*x)" + getSign(b) + Math.abs(b);
        }
        else
        {
            ret = "(x*" + a + ")" + getSign(b) + Math.abs(b);
        }

        return ret;
    }


    /**
     * Both factors come from the low range, and the printed product appears as literal text rather
     * than a computed value.
     */
    private String genAddX()
    {
        LogSD.log("", Thread.currentThread().getStackTrace(), true);

        int a, b, c;
        String ret;

        a = randInt(minLow, maxLow);
        b = randInt(minLow, maxLow);
        // Offset c makes a*b + x + c equal y; for example, x=3, y=10, a=2, b=4 gives c=-1 and
        // "(2*4)+x-1".
        c = (y) - (a * b + this.x);

        if (randBool())
        {
            ret = "(" + a + "*" + b + ")+x" + getSign(c) + Math.abs(c);
        }
        else
        {
            ret = "x+(" + a + "*" + b + ")" + getSign(c) + Math.abs(c);
        }

        return ret;
    }

    /**
     * Gives the sign printed before Math.abs of an offset; zero gets "+", so an offset of 0 prints
     * as "+0".
     */
    private String getSign(int x)
    {
        LogSD.log("", Thread.currentThread().getStackTrace(), true);

        String ret = "+";
        if (x < 0)  {
            ret = "-";
        }

        return ret;
    }


    public int randInt()
    {
        LogSD.log("", Thread.currentThread().getStackTrace(), true);
        return aRand.nextInt();
    }

    /**
     * n must be positive, or Random.nextInt throws IllegalArgumentException.
     */
    public int randInt(int n)
    {
        LogSD.log("", Thread.currentThread().getStackTrace(), true);
        return aRand.nextInt(n);
    }

    public Boolean randBool()
    {
        LogSD.log("", Thread.currentThread().getStackTrace(), true);
        return aRand.nextBoolean();
    }

    /***
     * Returns a random integer found in the range between low and high, including low, excluding high.
     * Important: low must be less than high (low < high) for result to be true.
     */
    public int randInt(int low, int high)
    {
        LogSD.log("", Thread.currentThread().getStackTrace(), true);
        // For example, randInt(2, 50) yields 2 to 49; if high - low is zero or negative,
        // Random.nextInt throws.
        return aRand.nextInt(high - low) + low;
    }

    /**
     * Picks a whole a and a percentage p by level, computes the part b = a*p/100, then asks for
     * one of them. The question asks for the rounded part (Medium only), the percentage, or the
     * whole. The level also fixes the choice spacing.
     */
    public String generateProblemPercent()
    {
        LogSD.log("", Thread.currentThread().getStackTrace(), true);

        String tempEqu = "";
        int answer = 0;
        int a = 0;
        int p = 0;

        double b = 0;
        boolean removeDecimal = true;

        // p is incremented until a*p/100 is whole; for example, a=4 with a draw of p below 25
        // stops at p=25 and b=1. If p climbs to 100 or more (b >= a), the whole draw repeats, so b
        // is always less than a.
        if (this.difficulty == EASY)
        {
            //easy difficulty generate ##% of ## questions
            do {
                a = randInt(2, 50);
                p = randInt(1, 100);
                do {
                    p++;
                    b = a * (p * 0.01);
                } while (b != Math.round(b));
            } while (b >= a);
            setChoiceDiff(5);
        } else if (this.difficulty == MEDIUM)
        {

            //normal difficulty generate ~25%,~50%, or ~75% of ##
            do {
                // a is even, from 106 to 498, and p is 25, 50 or 75; 50% is always whole, but 25%
                // or 75% can leave a half, for example a=106, p=25 gives 26.5, which Math.round
                // turns into 27.
                a = randInt(106, 500);
            } while (a % 2 != 0);
            switch (randInt(3)) {
                case 0:
                    p = 25;
                    break;
                case 1:
                    p = 50;
                    break;
                case 2:
                    p = 75;
                    break;
            }
            b = a * (p * 0.01);
            setChoiceDiff(6);

        } else if (this.difficulty == HARD)
        {

            //hard difficulty generate ## is what % of ## questions
            a = randInt(2, 200);
            // b is usually fractional here, so removeDecimal is cleared and b is printed to one
            // decimal place; Hard draws a from 2 to 199 and p from 1 to 99.
            p = randInt(1, 100);
            b = a * (p * 0.01);
            removeDecimal = false;
            setChoiceDiff(3);

        } else if (this.difficulty == EXPERT)
        {
            //expert difficulty generate ## is what % of ## questions
            a = randInt(200, 5000);
            // Same as Hard but with a from 200 to 4999 and a narrower choice spacing of 2.
            p = randInt(1, 100);
            b = a * (p * 0.01);
            removeDecimal = false;
            setChoiceDiff(2);
        }


        //choose question form
        if (randBool())
        {
            //first generate equation
            if (this.difficulty == MEDIUM) {
                // Medium always has removeDecimal true, so this form asks for p% of a, with the
                // answer being b rounded to a whole number.
                if (removeDecimal) {
                    tempEqu = "~" + p + "% of " + Math.round(a) + " is "; //get rid of decimal point
                }
                answer = (int) Math.round(b);
                setShiftChoices(false);
            } else {

                // Asks what percent b is of a; the answer is p, which is below 100, so
                // shiftChoices keeps every choice at or below 100.
                if (removeDecimal) {
                    tempEqu = Math.round(b) + " is what % of " + a; //get rid of decimal point
                }
                else
                {
                    // Rounds to one decimal place; for example, b=12.34 becomes 123.4, then 123,
                    // then 12.3.
                    tempEqu = (Math.round(b * 10.0)/10.0) + " is what % of " + a; //round to one decimal place
                }
                answer = p;
                setShiftChoices(true);
            }

        }
        else {
            // Asks for the whole from the part and the percentage; the answer is a, which can
            // exceed 100, so no downward shift is applied.
            if (removeDecimal) {
                tempEqu = Math.round(b) + " is ~" + p + "% of";
            }
            else
            {
                tempEqu = (Math.round(b * 10.0)/10.0) + " is ~" + p + "% of";
            }

            answer = a;
            setShiftChoices(false);
        }

        this.equation = tempEqu;
        this.answer = answer;
        return this.equation;
    }


    /**
     * Builds a plain arithmetic expression for the level, regenerating until its text differs from
     * lastEqu ignoring case, then records it and returns it with "=" appended. Each case declares
     * a local Random and local strings x and y that shadow the fields, so the field x is left
     * untouched. Every subtraction is arranged so the answer is never negative.
     */
    public String generateProblemRegular()
    {
        LogSD.log("", Thread.currentThread().getStackTrace(), true);

        do{
            switch(difficulty)
            {
               // Half the time this adds or subtracts two distinct numbers from 11 to 49, skipping
               // multiples of 10; otherwise it multiplies two factors from 2 to 9.
               case EASY: //easy
               {
                   Random aRand = new Random();
                   String x;
                   String y;
                   String tempEquation;
                   if(aRand.nextBoolean())
                   {
                       int a = 0;

                       do
                       {
                           a = aRand.nextInt(39) + 11;
                       }while((a%10) == 0);

                       int b = a;

                       do {
                           b = aRand.nextInt(39) + 11;
                       }while((b%10) == 0 || a == b);

                       x = Integer.toString(a);
                       y = Integer.toString(b);

                       if(aRand.nextBoolean())
                       {
                           tempEquation = x + "+" + y;
                           this.answer = a+b;
                       }
                       else
                       {
                           // The swap puts the larger number first; the numbers are distinct, so
                           // the difference is positive.
                           if(b>a)
                           {
                               int temp = a;
                               a = b;
                               b = temp;
                           }
                           tempEquation = a + "-" + b;
                           this.answer = a-b;
                       }
                   }
                   else
                   {
                       int a = aRand.nextInt(8)+2;
                       int b = aRand.nextInt(8)+2;
                       x = Integer.toString(a);
                       y = Integer.toString(b);
                       tempEquation = x + "*" + y;
                       this.answer = a*b;
                   }
                   this.equation = tempEquation;
                   break;
               }
               // Half the time this combines three distinct numbers from 11 to 99, skipping
               // multiples of 10, by adding and subtracting them.
               case MEDIUM: //medium
               {
                   Random aRand = new Random();
                   String x;
                   String y;
                   String z;
                   String tempEquation;
                   if(aRand.nextBoolean())
                   {
                       int a = 0;

                       do
                       {
                           a = aRand.nextInt(89) + 11;
                       }while((a%10) == 0);

                       int b = a;

                       do {
                           b = aRand.nextInt(89) + 11;
                       }while((b%10) == 0 || a == b);

                       int c = a;

                           do
                           {
                               c = aRand.nextInt(89)+11;
                           }while((c%10) == 0 || b==c || a==c);

                       x = Integer.toString(a);
                       y = Integer.toString(b);
                       z = Integer.toString(c);

                       // The swap branch prints the swapped values, while the final else prints
                       // the original strings, which already have a greater than b because the
                       // numbers are distinct.
                       if(aRand.nextBoolean())
                       {
                           tempEquation = x + "+" + y;
                           answer = a+b;
                       }
                       else if(b>a)
                       {
                               int temp = a;
                               a = b;
                               b = temp;
                               tempEquation = a + "-" + b;
                               answer = a-b;
                       }
                       else
                       {
                           tempEquation = x + "-" + y;
                           answer = a-b;
                       }
                       // The third number is added, subtracted when the result stays positive, or
                       // else the expression is subtracted from it; for example, 41-23=18 with
                       // c=57 gives "57-(41-23)" = 39. When answer equals c, the else branch
                       // yields 0.
                       if(aRand.nextBoolean())
                       {
                           tempEquation  += "+"+z;
                           answer += c;
                       }
                       else if(answer > c)
                       {
                           tempEquation += "-"+z;
                           answer -= c;
                       }
                       else
                       {
                           tempEquation = z+"-"+"("+tempEquation+")";
                           answer = c-answer;
                       }
                   }
                   else
                   {
                       // The other half is a product of two factors from 2 to 9, combined with one
                       // number from 11 to 99 by the same rule; for example, (3*4) and 57 can give
                       // "57-(3*4)" = 45.
                       int c = 0;
                       int a = aRand.nextInt(8)+2;
                       int b = aRand.nextInt(8)+2;
                       x = Integer.toString(a);
                       y = Integer.toString(b);

                       do
                       {
                           c = aRand.nextInt(89)+11;
                       }while((c%10) == 0);

                       tempEquation = "("+x +"*"+ y +")";
                       answer = a*b;
                       if(aRand.nextBoolean())
                       {
                           tempEquation  += "+"+c;
                           answer += c;
                       }
                       else if(answer>c)
                       {
                           tempEquation += "-"+c;
                           answer -= c;
                       }
                       else
                       {
                           tempEquation = c+"-"+tempEquation;
                           answer = c-answer;
                       }

                   }
                   equation = tempEquation;
                   break;
               }
                // a, b, c and d are distinct values from 2 to 9, and g differs from all four; h
                // only differs from g, so it may equal one of the others.
                case HARD: //hard
                {
                    Random aRand = new Random();
                    String x, y, m, n;
                    String tempEquation;

                    int a = aRand.nextInt(8)+2;
                    int b = a;
                    do
                    {
                        b = aRand.nextInt(8)+2;
                    }while(a == b);

                    int c = a;

                    do
                    {
                        c = aRand.nextInt(8)+2;
                    }while(c==b || c==a);

                    int d = a;

                    do
                    {
                        d = aRand.nextInt(8)+2;
                    }while(d==a || d==b || d==c);



                    int g = c;
                    do{
                        g = aRand.nextInt(8)+2;
                    }while(g==a || g==b || g==c || g==d);

                    int h = g;
                    do{
                        h = aRand.nextInt(8)+2;
                    }while(h==g);

                    x = Integer.toString(c);
                    y = Integer.toString(d);
                    String one = "("+x+"*"+y+")";

                    m = Integer.toString(a);
                    n = Integer.toString(b);
                    String second = "("+m+"*"+n+")";

                    String third = "("+g+"*"+h+")";


                    // Takes the bracketed sum, or the larger product minus the smaller; equal
                    // products such as 2*9 and 3*6 reach the last branch and give 0.
                    if(aRand.nextBoolean())
                    {
                        tempEquation = "["+second+"+"+one+"]";
                        answer = (a*b)+(c*d);
                    }
                    else
                    {
                        if(c*d>a*b)
                        {
                            tempEquation = "["+one+"-"+second+"]";
                            answer = (c*d) - (a*b);
                        }
                        else
                        {
                            tempEquation = "["+second+"-"+one+"]";
                            answer = (a*b) - (c*d);
                        }
                    }

                    // For example, a=3, b=4, c=5, d=6 in the subtraction branch give
                    // "[(5*6)-(3*4)]" = 18; with g=7, h=2 the subtract branch then yields 18-14 =
                    // 4.
                    if(aRand.nextBoolean())
                    {
                        tempEquation += "+"+third;
                        answer += g*h;
                    }
                    else if(answer > g*h)
                    {
                        tempEquation += "-"+third;
                        answer -= g*h;
                    }
                    else
                    {
                        tempEquation = third+"-"+tempEquation;
                        answer = g*h - answer;
                    }
                    this.equation = tempEquation;
                    break;
                }
               // Half the time this takes two products of four distinct factors from 12 to 19,
               // summed or with the larger minus the smaller.
               case EXPERT: //expert
               {
                   Random aRand = new Random();
                   String x, y, z, w;
                   String tempEquation;
                   if(aRand.nextBoolean())
                   {
                       int a = aRand.nextInt(8)+12;
                       int b = a;
                       do
                       {
                           b = aRand.nextInt(8)+12;
                       }while(a == b);

                       int c = a;

                       do
                       {
                           c = aRand.nextInt(8)+12;
                       }while(c==b || c==a);

                       int d = a;

                       do
                       {
                           d = aRand.nextInt(8)+12;
                       }while(d==a || d==b || d==c);

                       x = Integer.toString(a);
                       y = Integer.toString(b);
                       z = Integer.toString(c);
                       w = Integer.toString(d);

                       String one = "("+x+"*"+y+")";
                       String two = "("+z+"*"+w+")";

                       if(aRand.nextBoolean())
                       {
                           tempEquation = one+"+"+two;
                           answer = (a*b)+(c*d);
                       }
                       else if(a*b>c*d)
                       {
                           tempEquation = one+"-"+two;
                           answer = (a*b) - (c*d);
                       }
                       else
                       {
                           tempEquation = two+"-"+one;
                           answer = (c*d) - (a*b);
                       }

                   }
                   else
                   {
                       // The other half is a bracketed sum of two products of distinct factors
                       // from 2 to 9, plus or minus a third product p*q with factors from 12 to
                       // 19. p is compared only with b and c, which are at most 9, so p can be any
                       // value from 12 to 19. The largest bracket sum, 9*8+7*6=114, is below the
                       // smallest p*q, 12*13=156, so "three - [...]" is always positive.
                       int a = aRand.nextInt(8)+2;
                       int b = a;
                       do
                       {
                           b = aRand.nextInt(8)+2;
                       }while(a == b);

                       int c = a;

                       do
                       {
                           c = aRand.nextInt(8)+2;
                       }while(c==b || c==a);

                       int d = a;

                       do
                       {
                           d = aRand.nextInt(8)+2;
                       }while(d==a || d==b || d==c);

                       int p = a;

                       do
                       {
                           p = aRand.nextInt(8)+12;
                       }while(p == c || p==b);

                       int q = p;

                       do{
                           q = aRand.nextInt(8)+12;
                       }while(q==p);
                       x = Integer.toString(a);
                       y = Integer.toString(b);
                       z = Integer.toString(c);
                       w = Integer.toString(d);

                       String one = "("+x+"*"+y+")";
                       String two = "("+z+"*"+w+")";

                       x = Integer.toString(p);
                       y = Integer.toString(q);

                       String three = "("+x+"*"+y+")";

                       tempEquation = "["+one+"+"+two+"]";
                       answer = (a*b) + (c*d);

                       if(aRand.nextBoolean())
                       {
                           tempEquation += "+"+three;
                           answer += p*q;
                       }
                       else
                       {
                           tempEquation = three+"-"+tempEquation;
                           answer = (p*q) - answer;
                       }
                   }
                   equation = tempEquation;
                   break;
               }
            }
        } while(equation.equalsIgnoreCase(lastEqu));
        // The text is stored without '=' so the next call's loop compares like with like.
        lastEqu = equation;
        return equation+"=";
    }

    public int getAnswer()
    {
        LogSD.log("", Thread.currentThread().getStackTrace(), true);
        return answer;
    }

    /**
     * Allocates a new array on each call, puts the answer at a random index choiceAns, and fills
     * outward from it in steps of choiceDiff.
     */
    public int[] generateChoices()
    {
        LogSD.log("", Thread.currentThread().getStackTrace(), true);
        this.choices = new int[NUM_CHOICES];

        int choiceAns = randInt(NUM_CHOICES);
        if(this.setRange19)
        {
            // The loop counter is the field x, so afterwards x equals NUM_CHOICES; the solve
            // answer stays in the answer field.
            for(this.x = 0; this.x < NUM_CHOICES; this.x++)
            {
                this.choices[this.x] = (this.x+1);
            }

            return choices;
        }

        // Choose distribution difference
        if(choiceDiff < 1) {
            if (aRand.nextBoolean()) {
                choiceDiff = 1;
            } else {
                choiceDiff = 2;
            }
        }

        // Fill in choices
        int x;
        // For example, answer 18, choiceAns 3 and spacing 2 give [12, 14, 16, 18, 20, 22, 24, 26,
        // 28].
        for(x = choiceAns; x < NUM_CHOICES; x++)
        {
            this.choices[x] = this.getAnswer() + ((x - choiceAns) * choiceDiff);
        }
        for(x = choiceAns-1; x >= 0; x--)
        {
            this.choices[x] = this.getAnswer() - ((choiceAns - x) * choiceDiff);
        }

        // diff equals choiceDiff; shifting the whole list keeps the spacing. For example, answer
        // 1, choiceAns 4 and spacing 2 start at -7..9, and four shifts give 1..17, with the answer
        // now at index 0. For any answer of at least 0, the loop stops with the first choice
        // between 0 and diff-1, so the answer stays in the list.
        int diff = choices[NUM_CHOICES-1] - choices[NUM_CHOICES-2];
        while(choices[0] < 0)
        {
            for (x = 0; x < NUM_CHOICES; x++) {
                choices[x] += diff;
            }
        }

        // shiftChoices is only set by the percent generator; generateProblem clears it for the
        // other problem types.
        if(shiftChoices)
        {
            // For example, p=97, choiceAns 2 and spacing 3 give 91..115; five shifts down give
            // 76..100, which still contains 97.
            while(choices[NUM_CHOICES-1] > 100)
            {
                for (x = NUM_CHOICES-1; x >= 0; x--)
                {
                    choices[x] -= diff;
                }
            }
        }
        return choices;
    }


    /**
     * Sets the distribution difference for multiple choice answers (1, 2, 3, 5, 6, etc...)
     */
    private void setChoiceDiff(int diff)
    {
        LogSD.log("", Thread.currentThread().getStackTrace(), true);
        choiceDiff = diff;
    }


    /**
     * Read only by generateChoices; every path of the percent generator sets it.
     */
    private void setShiftChoices(boolean inp)
    {
        LogSD.log("", Thread.currentThread().getStackTrace(), true);
        shiftChoices = inp;
    }
}
