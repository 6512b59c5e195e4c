/*
 * Runs a command on its own thread, writes a string to its standard input as UTF-8, and discards
 * everything it prints.
 */
import java.io.File;
import java.io.OutputStreamWriter;
import java.util.List;

// Runs a process, writes the input to its standard input
// and discards everything it outputs

public class ProcessRunner extends Thread
{	
	private List<String> commandArguments;
	private String input;
	
	public ProcessRunner(List<String> commandArguments, String input)
	{
		this.commandArguments = commandArguments;
		this.input = input;
	}
	
	public void run()
	{
		try
		{
			ProcessBuilder processBuilder = new ProcessBuilder(this.commandArguments);		
			// Standard error is merged into standard output, and both go to the null device chosen
			// by OS name, so the child never blocks on a full output pipe.
			processBuilder.redirectErrorStream(true);		
			File nullFile = new File(System.getProperty("os.name").startsWith("Windows") ? "NUL" : "/dev/null");
			processBuilder.redirectOutput(nullFile);
			Process process = processBuilder.start();		
			// Closing the writer closes the child's standard input, which ends its input. run does
			// not wait for the process to exit.
			try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(process.getOutputStream(), "utf-8"))
			{
				outputStreamWriter.write(this.input);
				outputStreamWriter.flush();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
