/*
 * Prints a random quantified Boolean formula in QCIR-14 text to standard output, with universals
 * numbered 1..m and existentials m+1..m+n. generateQCIR emits L = round(c*n) OR gates, each an OR
 * of two ANDs of two clauses, and joins them under one top AND gate. Gate ids come from the shared
 * counter recent, so generateQCIR is meant to run once per instance, and vars tracks which
 * variables the current OR gate has already used.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class QCIRFuzzer {
	private int m;
	private int n;
	long L;
	private double c;
	int recent = 1;
	int output;
	boolean[] vars;

	public QCIRFuzzer(int m, int n, double c) {
		this.m = m;
		this.n = n;
		this.c = c;
		println("# stats: " + m + " " + n + " " + c);
		// Indexed by variable id, so slot 0 stays unused and ids 1..m+n fit.
		vars = new boolean[n+m+1];
		this.L = Math.round(this.c * n);
	}
	
	private void resetVars() {
		Arrays.fill(vars, false);
	}


	private void println(String s) {
		System.out.println(s);
	}	
	
	private void print(String s) {
		System.out.print(s);
	}

	public void generateQCIR() {
		String comma = "";
		ArrayList<Integer> ds = new ArrayList<Integer>();
		
		println("#QCIR-14");
		print("forall (");
		for (int i = recent; i < m; i++)
			print("" + i + ", ");
		println("" + m + ")");
		
		recent = m+1;
		print("exists (");
		for (int i = recent; i < recent + n - 1; i++)
			print("" + i + ", ");
		recent = recent + n;
		println("" + (recent-1) + ")");
		
		// The output gate takes id m+n+1, and every later gate id counts up from m+n+2.
		output = recent++;
		println("output (" + output + ")");
		for (int i = 0; i < L; i++){
			ds.add(printOr(2));
			// Clearing after each OR gate lets different OR gates reuse variables, while the
			// literals inside one OR gate stay distinct.
			resetVars();
		}
	
		print("" + output + " = AND(" );
		for (int d: ds) {
			print(comma + d);
			comma = ", ";
		}
		println(")");
	}

	
	private int printOr(int a) {
		int ret = recent++;
		String comma = "";
		int[] cs = new int[a];
		for (int i = 0; i < a; i++) cs[i] = printAnd(2);
		
		print("" + ret + " = OR(" );
		for (int c: cs) {
			print(comma + c);
			comma = ", ";
		}
		println(")");
		return ret;
	}		

	private int printAnd(int a) {
		int ret = recent++;
		String comma = "";
		int[] cs = new int[a];
		for (int i = 0; i < a; i++) cs[i] = printClause(1,2);
		
		print("" + ret + " = AND(" );
		for (int c: cs) {
			print(comma + c);
			comma = ", ";
		}
		println(")");
		return ret;
	}
	
	private int printClause(int u, int e) {
		int ret = recent++;
		Random rand = new Random();
		boolean isfree = false;
		String comma = "";
		print("" + ret + " = OR(");
		for (int i = 0; i < u; i++) {
			// Redraws until an unused variable turns up; the sign flip comes after marking vars,
			// so the array is always indexed by the positive id.
			while (isfree == false) {
			    int next = rand.nextInt(m)+1;
			    if (vars[next] == false) {
			    	vars[next] = true;
			    	if (rand.nextBoolean()) next *= -1;
			    	isfree = true;
			    	print(comma + next);
			    }
			}
			comma = ",";
			isfree = false;
		}
		for (int i = 0; i < e; i++) {
			while (isfree == false){
			    int next = rand.nextInt(n)+m+1;
			    if (vars[next] == false) {
			    	vars[next] = true;
			    	if (rand.nextBoolean()) next *= -1;
			    	isfree = true;
			    	print(comma + next);
			    }
			}
			comma = ",";
			isfree = false;
		}
		println(")");
		return ret;
	}


	public static void main(String[] args) {
		int m = 0;
		int n = 0;
		try {
			m = Integer.valueOf(args[0]);
			n = Integer.valueOf(args[1]);
		} catch (Exception e) {
			System.err.println("usage: qcir-fuzz m n");
			System.err.println("m ... number of universals (must be > 3)");
			System.err.println("n ... number of existentials (must be > 7)");
			System.exit(1);
		}
		
		
		// One OR gate draws 4 distinct universals and 8 distinct existentials before the reset, so
		// smaller values would leave printClause looping forever.
		if (m < 4 || n < 8) {
			System.err.println("usage: qcir-fuzz m n");
			System.err.println("m ... number of universals (must be > 3)");
			System.err.println("n ... number of existentials (must be > 7)");
			System.exit(1);
		}
		Random r = new Random();
		// c lies in [2, 4), so n = 8 gives between 16 and 32 OR gates.
		double c = 2 + r.nextFloat() * 2;
		QCIRFuzzer f = new QCIRFuzzer(m, n, c);
		f.generateQCIR();
	}

}
