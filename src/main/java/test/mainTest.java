/*
 * Runs SmokingTest's test method when the program starts.
 */
package test;

public class mainTest
{

	public static void main(String args[])
	{
		SmokingTest smk=new SmokingTest();
		smk.test();

	}
}
