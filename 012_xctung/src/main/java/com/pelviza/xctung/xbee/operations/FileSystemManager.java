package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xctung.xbee.listeners.IFileSystemListener;
import com.pelviza.xctung.xbee.models.FileSystemElement;
import com.pelviza.xctung.xbee.models.FileSystemFunctionEnum;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jermit.protocol.SerialFileTransferSession;
import jermit.protocol.ymodem.YmodemReceiver;
import jermit.protocol.ymodem.YmodemSender;
import jermit.protocol.ymodem.YmodemSession;

public class FileSystemManager {
    // Private variables.
    private AbstractXBeeSerialPort port;

    /**
     * Each public call clears this at the start, and readResponse clears it again. It therefore
     * shows only the last failing step, and it can be empty after a failure that sets no message.
     */
    private String errorMessage;

    /**
     * Set only while a transfer runs, and cleared in each transfer's finally block.
     * monitorTransfer uses them to cancel the active transfer.
     */
    YmodemSender sender;
    YmodemReceiver receiver;

    /**
     * Filled only by supportsFS. Until that succeeds, every isFunctionSupported check fails and so
     * every ATFS operation that checks it is refused.
     */
    private List supportedFunctions = new ArrayList<>();

    /**
     * Class constructor. Instantiates a new {@code FileSystemManager}.
     *
     * @param portName Name of the serial port.
     * @param parameters XBee serial port parameters.
     */
    public FileSystemManager(String portName, XBeeSerialPortParameters parameters) {
        // The port interface returned for the name is cast to AbstractXBeeSerialPort; any other
        // type throws ClassCastException.
        this((AbstractXBeeSerialPort) XBee.getPortInterface(portName, parameters));
    }

    /**
     * Class constructor. Instantiates a new {@code FileSystemManager}.
     *
     * @param port XBee serial port.
     */
    public FileSystemManager(AbstractXBeeSerialPort port) {
        this.port = port;
    }

    /**
     * Returns the latest error message of executing a command.
     *
     * @return String with the latest error message.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Sets the serial port parameters.
     *
     * @param parameters New port parameters.
     *
     * @return {@code true} if new parameters have been set successfully, {@code false} otherwise.
     *
     * @see #getErrorMessage()
     * @see #getPortParameters()
     */
    public boolean setPortParameters(XBeeSerialPortParameters parameters) {
        errorMessage = "";

        try {
            port.setPortParameters(parameters);
            return true;
        } catch (XBeeException e) {
            errorMessage = e.getMessage();
            return false;
        }
    }

    /**
     * Returns serial port parameters.
     *
     * @return Serial port parameters.
     *
     * @see #setPortParameters(XBeeSerialPortParameters)
     */
    public XBeeSerialPortParameters getPortParameters() {
        return port.getPortParameters();
    }

    /**
     * Opens the connection with the serial port using the given port parameters in the constructor.
     *
     * @return {@code true} if the serial port is open, {@code false} otherwise.
     *
     * @see #isPortOpen()
     * @see #close()
     */
    public boolean open() {
        errorMessage = "";

        // A second open fails without touching the port connection.
        if (isPortOpen()) {
            errorMessage = "Port is already open.";
            return false;
        }
        try {
            port.connect();
            // Keeps each blocking read short. readResponse ends a reply at the first read that
            // returns nothing, so a short timeout means a short quiet gap ends the reply.
            port.setReadTimeout(50);
            return true;
        } catch (XBeeException e) {
            errorMessage = e.getMessage();
            return false;
        }
    }

    /**
     * Returns whether the serial port is opened or not.
     *
     * @return {@code true} if the serial port is open, {@code false} otherwise.
     *
     * @see #open()
     * @see #close()
     */
    public boolean isPortOpen() {
        if (port != null)
            return port.isConnected();

        return false;
    }

    /**
     * Closes the connection with the serial/USB port.
     *
     * @see #isPortOpen()
     * @see #open()
     */
    public void close() {
        if (!isPortOpen())
            return;

        // Command mode is left before disconnecting. The result is ignored, so close always
        // disconnects an open port.
        exitATCMDMode();
        port.disconnect();
    }

    /**
     * Enters AT command mode.
     *
     * @return {@code true} if AT command mode is entered successfully, {@code false} otherwise.
     *
     * @see #exitATCMDMode()
     * @see #isInATCMDMode()
     */
    public boolean enterATCMDMode() {
        errorMessage = "";
        String commandModeChar = XBee.getCommandModeChar();
        // The device answers OK only after the guard time that follows the escape sequence, so the
        // wait adds 120 ms to it. For example, a 1000 ms guard time gives a 1120 ms wait.
        int timeout = XBee.getGuardTime() + 120;

        try {
            // The command-mode character is written three times, each as a separate write.
            for (int i = 0; i < 3; i++)
                port.writeData(commandModeChar.getBytes());
            String response = readResponse(timeout);
            if (response == null || !response.contains("OK")) {
                errorMessage = "Could not enter AT command mode.";
                return false;
            }
        } catch (IOException e) {
            errorMessage = e.getMessage();
            return false;
        }

        return true;
    }

    /**
     * Returns whether AT command mode is active or not.
     *
     * @return {@code true} if AT command mode is active, {@code false} otherwise.
     *
     * @see #enterATCMDMode()
     * @see #exitATCMDMode()
     */
    public boolean isInATCMDMode() {
        errorMessage = "";

        String testCommand = "AT\r";
        try {
            port.writeData(testCommand.getBytes());
            String response = readResponse(1000);
            if (response == null || !response.contains("OK")) {
                errorMessage = "AT command mode is not active.";
                return false;
            }
        } catch (IOException e) {
            errorMessage = e.getMessage();
            return false;
        }

        return true;
    }

    /**
     * Exits AT command mode.
     *
     * @return {@code true} if AT command mode is successfully exited, {@code false} otherwise.
     *
     * @see #enterATCMDMode()
     * @see #isInATCMDMode()
     */
    public boolean exitATCMDMode() {
        errorMessage = "";

        String command = "ATCN\r";
        try {
            port.writeData(command.getBytes());
            String response = readResponse(1000);
            if (response == null || !response.contains("OK")) {
                errorMessage = "Could not exit AT command mode.";
                return false;
            }
        } catch (IOException e) {
            errorMessage = e.getMessage();
            return false;
        } finally {
            try {
                // Runs even when exiting fails, so the line stays quiet for a guard time before
                // anything else is written.
                Thread.sleep(XBee.getGuardTime());
            } catch (InterruptedException e) {
                // Unhandled
            }
        }

        return true;
    }

    /**
     * Enters AT command mode if required.
     *
     * @return {@code true} if AT command mode is active, {@code false} otherwise.
     */
    private boolean prepareCommandMode() {
        if (!isPortOpen()) {
            errorMessage = "Port is closed.";
            return false;
        }

        // Check command mode.
        if (!isInATCMDMode()) {
            try {
                // Waits one guard time of silence before the escape sequence. Without this, the
                // sequence could follow the failed AT test too closely and be taken as data.
                Thread.sleep(XBee.getGuardTime());
            } catch (InterruptedException e) {
                // Unhandled
            }
            if (!enterATCMDMode()) {
                errorMessage = "Could not enter AT command mode.";
                return false;
            }
        }

        return true;
    }

    /**
     * Reads the response of executing an AT command.
     *
     * @param timeout Amount of time in milliseconds during which an answer should be received.
     *
     * @return Read response.
     */
    @SuppressWarnings("ConstantConditions")
    private String readResponse(int timeout) {
        errorMessage = "";

        byte[] resp = new byte[256];
        String response = "";
        long maxTimeToReceive = System.currentTimeMillis() + timeout;

        try {
            int read = port.readDataBlocking(resp);
            // Keeps reading while data arrives, and while nothing has arrived yet and the deadline
            // has not passed. Once any text is held, the first read that returns nothing ends the
            // reply, so the timeout only limits the wait for the first bytes, not the length of
            // the reply.
            while (read > 0 || (response.length() == 0 && maxTimeToReceive > System.currentTimeMillis())) {
                response += new String(resp, 0, read);
                read = port.readDataBlocking(resp);
            }
        } catch (IOException e) {
            errorMessage = e.getMessage();
            return null;
        }

        if (response.length() > 0)
            return response;
        return null;
    }

    /**
     * Returns whether the connected XBee device supports File System API, that is,
     * if it supports AT ATFS command.
     *
     * @return {@code true} if the connected XBee device supports File System API, {@code false} otherwise.
     */
    public boolean supportsFS() {
        if (!prepareCommandMode())
            return false;

        try {
            port.writeData("ATFS\r".getBytes());
            String response = readResponse(1000);
            if (response == null) {
                errorMessage = "Timeout reading data.";
                return false;
            }

            // DOTALL lets the leading .* span several lines, so the list is taken from the end of
            // the reply. For example, "...ATFS commands: ls cd put" gives [ls, cd, put]. If the
            // pattern does not match, the list kept from an earlier call stays unchanged.
            String pattern = "^.*ATFS commands: (.*)$";
            Pattern regex = Pattern.compile(pattern, Pattern.DOTALL);
            Matcher m = regex.matcher(response);
            if (m.matches()) {
                String supported = m.group(1);
                supportedFunctions = Arrays.asList(supported.trim().split(" "));
            }

            String regexPattern = "ATFS";
            // The reply is taken to mean support only if it starts with the echoed "ATFS".
            return response.startsWith(regexPattern);
        } catch (IOException e) {
            errorMessage = e.getMessage();
            return false;
        }

    }

    /**
     * Returns whether the given file system function is supported by the connected XBee device.
     *
     * @param function File system function to check its availability.
     * @return {@code true} if the given file system function is supported, {@code false} otherwise.
     */
    public boolean isFunctionSupported(FileSystemFunctionEnum function) {
        // Compares the function's name with the names the device listed, matching them exactly.
        if(!supportedFunctions.contains(function.getName())) {
            errorMessage = String.format("Operation not supported: %s", function.getName());
            return false;
        }
        return true;
    }

    /**
     * Returns the current working directory.
     *
     * @return Path of the current working directory. {@code null} if error.
     *
     * @see #changeDirectory(String)
     */
    public String getWorkingDirectory() {
        if (!prepareCommandMode() || !isFunctionSupported(FileSystemFunctionEnum.PWD))
            return null;

        try {
            port.writeData(String.format("ATFS %s\r", FileSystemFunctionEnum.PWD.getCommand()).getBytes());
            String response = readResponse(1000);
            if (response == null) {
                errorMessage = "Timeout reading data.";
                return null;
            }
            // Check error.
            if (Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", response)) {
                errorMessage = buildErrorMessage("Error getting current directory", response);
                return null;
            }

            // Carriage returns are removed from the reply, but other whitespace is kept.
            return response.replace("\r", "");
        } catch (IOException e) {
            errorMessage = e.getMessage();
            return null;
        }
    }

    /**
     * Changes the current working directory.
     *
     * @param newDirectory Path of the new working directory.
     *
     * @return New working directory or {@code null} if there was an error changing to the directory.
     *
     * @see #getWorkingDirectory()
     */
    public String changeDirectory(String newDirectory) {
        if (!prepareCommandMode() || !isFunctionSupported(FileSystemFunctionEnum.CD))
            return null;

        try {
            String command = String.format("ATFS %s\r", String.format(FileSystemFunctionEnum.CD.getCommand(), newDirectory));
            port.writeData(command.getBytes());
            String response = readResponse(1000);
            if (response == null) {
                errorMessage = "Timeout reading data.";
                return null;
            }
            // Check error.
            if (Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", response)) {
                errorMessage = buildErrorMessage(
                        String.format("Error changing to directory '%s'", newDirectory), response);
                return null;
            }

            // The device's reply, without carriage returns, is returned as the new directory.
            return response.replace("\r", "");
        } catch (IOException e) {
            errorMessage = e.getMessage();
            return null;
        }
    }

    /**
     * Creates a new directory with the given name in the current working directory.
     *
     * @param name Name of the new directory.
     *
     * @return {@code true} if new directory has been created successfully, {@code false} otherwise.
     */
    public boolean makeDirectory(String name) {
        if (!prepareCommandMode() || !isFunctionSupported(FileSystemFunctionEnum.MD))
            return false;

        try {
            String command = String.format("ATFS %s\r",
                    String.format(FileSystemFunctionEnum.MD.getCommand(), name));
            port.writeData(command.getBytes());
            String response = readResponse(1000);
            if (response == null) {
                errorMessage = "Timeout reading data.";
                return false;
            }
            // Check error.
            if (Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", response)) {
                errorMessage = buildErrorMessage(
                        String.format("Error creating directory '%s'", name), response);
                return false;
            }

            return true;
        } catch (IOException e) {
            errorMessage = e.getMessage();
            return false;
        }
    }

    /**
     * Returns the list of directories and files that are present in the current working directory.
     *
     * @return List of directories and files in the current working directory. {@code null} if error.
     *
     * @see #listDirectory(String)
     */
    public List listDirectory() {
        return listDirectory(null);
    }

    /**
     * Returns the list of directories and files that are present in the selected directory.
     *
     * @param path Path of directory to list.
     *
     * @return List of directories and files in the given directory. {@code null} if error.
     *
     * @see #listDirectory()
     */
    public List listDirectory(String path) {
        if (!prepareCommandMode() || !isFunctionSupported(FileSystemFunctionEnum.LS))
            return null;

        List listing = new ArrayList();
        String response;

        try {
            if (path == null)
                port.writeData(String.format("ATFS %s\r", FileSystemFunctionEnum.LS.getCommand()).getBytes());
            else {
                port.writeData(String.format("ATFS %s\r",
                        String.format(FileSystemFunctionEnum.LS_DIR.getCommand(), path)).getBytes());
            }
            response = readResponse(1000);
            if (response == null) {
                errorMessage = "Timeout reading data.";
                return null;
            }
            // Check error.
            if (Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", response)) {
                errorMessage = buildErrorMessage(String.format("Error listing directory '%s'", path), response);
                return null;
            }
        } catch (IOException e) {
            errorMessage = e.getMessage();
            return null;
        }
        // With no path given, the working directory is fetched with a second ATFS command, so
        // entry paths are built from it. The root path is the only one left without a trailing
        // "/". For example, "/flash" becomes "/flash/", and "/" stays "/", which avoids "//name".
        if (path == null)
            path = getWorkingDirectory();
        if (path == null)
            return null;
        // Special case for root directory.
        if (!path.equals("/"))
            path += "/";

        // Reading listing info.
        for (String line : response.split("\r")) {
            // Lines of the form "<DIR> name/" become directories with size 0. Lines of the form
            // "<digits> name" become files; for example, "123 main.py" under "/flash/" gives
            // "/flash/main.py" with size 123. Any other line is skipped.
            Matcher m = Pattern.compile("^<DIR> (.+)/$").matcher(line.trim());
            String fileName;
            if (m.matches()) {
                fileName = m.group(1);
                listing.add(new FileSystemElement(true, fileName, path + fileName, 0));
            } else {
                m = Pattern.compile("^([0-9]+) (.+)$").matcher(line.trim());
                if (m.matches()) {
                    fileName = m.group(2);
                    listing.add(new FileSystemElement(false, fileName, path + fileName,
                            Long.valueOf(m.group(1))));
                }
            }
        }

        return listing;
    }

    /**
     * Uploads the file with the given local absolute path to the given remote path.
     *
     * @param localFile Local absolute path of the file to upload to the file system.
     * @param remotePath Remote absolute path where the file has to be uploaded.
     *
     * @return {@code true} if the file has been uploaded successfully, {@code false} otherwise.
     *
     * @see #putFile(String, String, IFileSystemListener)
     * @see #putFile(String, String, boolean)
     * @see #putFile(String, String, boolean, IFileSystemListener)
     */
    public boolean putFile(String localFile, String remotePath) {
        return putFile(localFile, remotePath, null);
    }

    /**
     * Uploads the file with the given local absolute path to the given remote path.
     *
     * @param localFile Local absolute path of the file to upload to the file system.
     * @param remotePath Remote absolute path where the file has to be uploaded.
     * @param xput {@code true} to use XPUT command. {@code false} to use the PUT command.
     *
     * @return {@code true} if the file has been uploaded successfully, {@code false} otherwise.
     *
     * @see #putFile(String, String, IFileSystemListener)
     * @see #putFile(String, String)
     * @see #putFile(String, String, boolean, IFileSystemListener)
     */
    public boolean putFile(String localFile, String remotePath, boolean xput) {
        return putFile(localFile, remotePath, xput, null);
    }

    /**
     * Uploads the file with the given local absolute path to the given remote path.
     *
     * @param localFile Local absolute path of the file to upload to the file system.
     * @param remotePath Remote absolute path where the file has to be uploaded.
     * @param listener File System listener to catch file transfer events.
     *
     * @return {@code true} if the file has been uploaded successfully, {@code false} otherwise.
     *
     * @see #putFile(String, String, boolean)
     * @see #putFile(String, String)
     * @see #putFile(String, String, boolean, IFileSystemListener)
     */
    public boolean putFile(String localFile, String remotePath, IFileSystemListener listener) {
        return putFile(localFile, remotePath, false, listener);
    }

    /**
     * Uploads the file with the given local absolute path to the given remote path.
     *
     * @param localFile Local absolute path of the file to upload to the file system.
     * @param remotePath Remote absolute path where the file has to be uploaded.
     * @param xput {@code true} to use XPUT command. {@code false} to use the PUT command.
     * @param listener File System listener to catch file transfer events.
     *
     * @return {@code true} if the file has been uploaded successfully, {@code false} otherwise.
     *
     * @see #putFile(String, String, boolean)
     * @see #putFile(String, String)
     * @see #putFile(String, String, IFileSystemListener)
     */
    @SuppressWarnings("ConstantConditions")
    public boolean putFile(String localFile, String remotePath, boolean xput, IFileSystemListener listener) {
        if (!prepareCommandMode())
            return false;

        if ((xput) && !isFunctionSupported(FileSystemFunctionEnum.XPUT))
            return false;

        if ((!xput) && !isFunctionSupported(FileSystemFunctionEnum.PUT))
            return false;

        // Without MV support, delete an existing file with the same name before uploading.
        if (!isFunctionSupported(FileSystemFunctionEnum.MV))
        {
            // The parent of the remote path is listed, with backslashes from File on Windows
            // turned into "/". A path with no parent lists the working directory.
            File f = new File(remotePath);
            String remoteDir = f.getParent();
            if (remoteDir != null)
                remoteDir = remoteDir.replace("\\", "/");
            List<FileSystemElement> elements = listDirectory(remoteDir);
            if (elements != null) {
                // Entries are matched by the remote path's file name. Directories are skipped, only the
                // first match is removed, and the result of the removal is not checked.
                String remoteFilename = f.getName();
                for (FileSystemElement elem : elements) {
                    if (elem.isDirectory()) {
                        continue;
                    }
                    if (elem.getName().equals(remoteFilename)) {
                        removeElement(elem.getPath());
                        break;
                    }
                }
            }
        }

        try {
            FileSystemFunctionEnum fs = (xput) ? FileSystemFunctionEnum.XPUT : FileSystemFunctionEnum.PUT;
            String command = String.format("ATFS %s\r", String.format(fs.getCommand(), remotePath));
            port.writeData(command.getBytes());
            // Waits up to 5 s for the device to accept the upload, longer than for plain commands.
            String readString = readResponse(5000);
            if (readString == null) {
                errorMessage = "Timeout reading data.";
                return false;
            }
            // The device answers an accepted PUT or XPUT with the YMODEM 'C' request for CRC mode.
            // Any other final character means the device will not receive, and the reply goes into
            // the error message.
            if (!readString.endsWith("C")) {
                errorMessage = buildErrorMessage(
                        String.format("Error transferring file '%s'", localFile), readString);
                return false;
            }

            // Start transferring the file using Ymodem protocol.
            sender = new YmodemSender(port.getInputStream(), port.getOutputStream(), localFile);

            // The initial state is taken before the thread starts, so monitorTransfer can detect
            // the very first state change.
            YmodemSession session = sender.getSession();
            SerialFileTransferSession.State lastState = sender.getSession().getState();

            // Start the send in a separate thread.
            new Thread() {
                // Reads the sender field at run time. The field stays set until the finally block,
                // which runs only after monitoring has ended.
                public void run() {
                    sender.executeSend();
                }
            }.start();

            monitorTransfer(listener, lastState, session, true);

            // Give some time to cancel...
            readString = readResponse(1000);
            if (listener != null && listener.isCanceled()) {
                int count = 0;
                // Runs only after a cancel. It makes at most 6 more reads, each after a 5 s sleep
                // and each waiting up to 1 s, so it adds about 36 s at most.
                while (count < 6 && (readString == null || (!readString.contains("OK") &&
                        !Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", readString)))) {
                    Thread.sleep(5000);
                    readString = readResponse(1000);
                    count++;
                }
            }

            if (readString == null) {
                errorMessage = "Timeout reading data.";
                return false;
            }

            // Check error.
            if (Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", readString)) {
                errorMessage = buildErrorMessage(
                        String.format("Error transferring file '%s'", localFile), readString);
                return false;
            }
        } catch (IOException | InterruptedException e) {
            errorMessage = e.getMessage();
            return false;
        } finally {
            // Cleared even on failure, so a later monitorTransfer call cannot cancel a finished
            // upload.
            sender = null;
        }

        return true;
    }

    /**
     * Downloads the file with the given remote absolute path to the given local path.
     *
     * @param remotePath Remote absolute path where the file is located.
     * @param localPath Local absolute path where the file has to be downloaded.
     *
     * @return {@code true} if the file has been downloaded successfully, {@code false} otherwise.
     *
     * @see #getFile(String, String, IFileSystemListener)
     */
    public boolean getFile(String remotePath, String localPath) {
        return getFile(remotePath, localPath, null);
    }

    /**
     * Downloads the file with the given remote absolute path to the given local path.
     *
     * @param remotePath Remote absolute path where the file is located.
     * @param localPath Local absolute path where the file has to be downloaded.
     * @param listener File System listener to catch file transfer events.
     *
     * @return {@code true} if the file has been downloaded successfully, {@code false} otherwise.
     *
     * @see #getFile(String, String)
     */
    @SuppressWarnings("ConstantConditions")
    public boolean getFile(String remotePath, String localPath, IFileSystemListener listener) {
        if (!prepareCommandMode() || !isFunctionSupported(FileSystemFunctionEnum.GET))
            return false;

        String response;
        try {
            String command = String
                    .format("ATFS %s\r", String.format(FileSystemFunctionEnum.GET.getCommand(), remotePath));
            port.writeData(command.getBytes());
            boolean transferStarted = false;
            response = "";
            long timeout = System.currentTimeMillis() + 10000;
            // The whole wait is limited to 10 s, and each read waits up to 5 s. A read that gets
            // nothing ends the method at once instead of retrying.
            while (!transferStarted && System.currentTimeMillis() < timeout) {
                response = readResponse(5000);
                if (response == null) {
                    errorMessage = "Timeout reading data.";
                    return false;
                }
                // The reply is never empty here, because readResponse returns null rather than "".
                // Only the last byte of each reply is tested, so earlier text such as echoed
                // output does not stop the wait.
                int charRead = ByteUtils.byteToInt(response.getBytes()[response.getBytes().length - 1]);
                // NAK received.
                if (charRead == 21)
                    transferStarted = true;
            }

            if (!transferStarted) {
                errorMessage = buildErrorMessage(
                        String.format("Error transferring file '%s'", remotePath), response);
                return false;
            }

            // Start receiving the file using Ymodem protocol.
            receiver = new YmodemReceiver
                    (YmodemSession.YFlavor.VANILLA, port.getInputStream(), port.getOutputStream(), localPath, true);

            // The initial state is read before the receive thread starts, for the same reason as
            // in putFile.
            YmodemSession session = receiver.getSession();

            SerialFileTransferSession.State lastState = receiver.getSession().getState();

            // Start the receive in a separate thread.
            new Thread() {
                public void run() {
                    receiver.executeReceive();
                }
            }.start();

            monitorTransfer(listener, lastState, session, false);

            // Give some time to cancel...
            response = readResponse(1000);
            if (listener != null && listener.isCanceled()) {
                int count = 0;
                while (count < 6 && (response == null || (!response.contains("OK") &&
                        !Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", response)))) {
                    Thread.sleep(5000);
                    response = readResponse(1000);
                    count++;
                }
            }

            if (response == null) {
                errorMessage = "Timeout reading data.";
                return false;
            }

            // Check error.
            if (Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", response)) {
                errorMessage = buildErrorMessage(
                        String.format("Error receiving file '%s'", remotePath), response);
                return false;
            }
        } catch (IOException | InterruptedException e) {
            errorMessage = e.getMessage();
            return false;
        } finally {
            // Cleared even on failure, so a later transfer never cancels this finished receiver.
            receiver = null;
        }

        return true;
    }

    /**
     * Moves the file or directory at the given current path to the destination path.
     *
     * @param currentPath Current absolute path of file or directory to move.
     * @param destinationPath Target absolute path where the file or directory should be moved.
     *
     * @return {@code true} if file or directory has been moved successfully, {@code false} otherwise.
     */
    public boolean moveElement(String currentPath, String destinationPath) {
        if (!prepareCommandMode() || !isFunctionSupported(FileSystemFunctionEnum.MV))
            return false;

        try {
            String command = String.format("ATFS %s\r",
                    String.format(FileSystemFunctionEnum.MV.getCommand(), currentPath, destinationPath));
            port.writeData(command.getBytes());
            String response = readResponse(1000);
            if (response == null) {
                errorMessage = "Timeout reading data.";
                return false;
            }
            // Check error.
            if (Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", response)) {
                errorMessage = buildErrorMessage(
                        String.format("Error moving element '%s' to '%s'", currentPath, destinationPath), response);
                return false;
            }

            return true;
        } catch (IOException e) {
            errorMessage = e.getMessage();
            return false;
        }
    }

    /**
     * Deletes the file or directory with the given path.
     *
     * @param path Absolute path to the file or directory to delete.
     *
     * @return {@code true} if file or directory has been deleted successfully, {@code false} otherwise.
     */
    public boolean removeElement(String path) {
        if (!prepareCommandMode() || !isFunctionSupported(FileSystemFunctionEnum.RM))
            return false;

        try {
            String command = String.format("ATFS %s\r", String.format(FileSystemFunctionEnum.RM.getCommand(), path));
            port.writeData(command.getBytes());
            String response = readResponse(1000);
            if (response == null) {
                errorMessage = "Timeout reading data.";
                return false;
            }
            // Check error.
            if (Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", response)) {
                errorMessage = buildErrorMessage(
                        String.format("Error removing element '%s'", path), response);
                return false;
            }

            return true;
        } catch (IOException e) {
            errorMessage = e.getMessage();
            return false;
        }
    }

    /**
     * Returns the SHA256 hash of the given component.
     *
     * @param path Path of the component whose SHA256 hash is requested.
     *
     * @return SHA256 hash of given component. {@code null} if error.
     */
    public String getHash(String path) {
        if (!prepareCommandMode() || !isFunctionSupported(FileSystemFunctionEnum.HASH))
            return null;

        try {
            String command = String
                    .format("ATFS %s\r", String.format(FileSystemFunctionEnum.HASH.getCommand(), path));
            port.writeData(command.getBytes());
            String response = readResponse(1000);
            if (response == null) {
                errorMessage = "Timeout reading data.";
                return null;
            }
            // Check error.
            if (Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", response)) {
                errorMessage = buildErrorMessage(
                        String.format("Error getting the SHA256 hash of '%s'", path), response);
                return null;
            }

            // The hash follows the "sha256" keyword in the response.
            String[] split = response.split("sha256");
            // A reply without "sha256" returns null and leaves errorMessage empty. Only the text
            // after the first "sha256" is returned, trimmed.
            if (split.length <= 1)
                return null;

            return split[1].trim();
        } catch (IOException e) {
            errorMessage = e.getMessage();
            return null;
        }
    }

    /**
     * Returns the information of the connected XBee device regarding the file system.
     *
     * @return File system info.
     */
    public String getInfo() {
        if (!prepareCommandMode() || !isFunctionSupported(FileSystemFunctionEnum.INFO))
            return null;

        try {
            String command = String.format("ATFS %s\r", FileSystemFunctionEnum.INFO.getCommand());
            port.writeData(command.getBytes());

            String response = readResponse(1000);
            if (response == null) {
                errorMessage = "Timeout reading data.";
                return null;
            }
            // Check error.
            if (Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", response)) {
                errorMessage = buildErrorMessage("Error getting the file system info", response);
                return null;
            }

            return response;
        } catch (IOException e) {
            errorMessage = e.getMessage();
            return null;
        }
    }

    /**
     * Formats the file system of the connected XBee device.
     *
     * @return {@code true} if file system has been formatted successfully, {@code false} otherwise.
     */
    public boolean formatFS() {
        return formatFS(10000);
    }

    /**
     * Formats the file system of the connected XBee device.
     *
     * @param timeout Amount of time in milliseconds during which the format process should be completed.
     *
     * @return {@code true} if file system has been formatted successfully, {@code false} otherwise.
     */
    public boolean formatFS(int timeout) {
        return formatFS(timeout, null);
    }

    /**
     * Formats the file system of the connected XBee device.
     *
     * @param listener File system listener to catch format events.
     *
     * @return {@code true} if file system has been formatted successfully, {@code false} otherwise.
     */
    public boolean formatFS(IFileSystemListener listener) {
        return formatFS(10000, listener);
    }

    /**
     * Formats the file system of the connected XBee device.
     *
     * @param timeout Amount of time in milliseconds during which the format process should be completed.
     * @param listener File system listener to catch format events.
     *
     * @return {@code true} if file system has been formatted successfully, {@code false} otherwise.
     */
    public boolean formatFS(int timeout, IFileSystemListener listener) {
        if (!prepareCommandMode())
            return false;

        if (listener != null)
            listener.formatStarted();

        try {
            long maxTimeToReceive = System.currentTimeMillis() + timeout;
            String command = String
                    .format("ATFS %s\r", FileSystemFunctionEnum.FORMAT.getCommand());
            port.writeData(command.getBytes());

            String response = readResponse(1000);
            long now = System.currentTimeMillis();
            long startTime = now;

            // Keeps waiting until the reply contains OK or matches an error, or until the timeout
            // passes. Each pass sleeps 100 ms and then appends up to 1 s of further reply.
            while ((response == null || (!response.contains("OK") && !Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", response))) &&
                    maxTimeToReceive > now) {
                Thread.sleep(100);

                if(response != null)
                    response += readResponse(1000);
                else
                    response = readResponse(1000);
                now = System.currentTimeMillis();
                // Progress is the elapsed share of the timeout. For example, 2500 ms into a 10000
                // ms timeout reports 25. The percentage can pass 100 during the final pass.
                if (listener != null)
                    listener.updateFormatProgress((int)(((now - startTime) * 100) / timeout));
            }

            // Check error.
            if (response == null || (!response.contains("OK") && !Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", response))) {
                errorMessage = "Timeout reading data.";
                if (listener != null)
                    listener.formatFailed(errorMessage);
                return false;
            }

            if (Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", response)) {
                errorMessage = buildErrorMessage("Error formatting file system", response);
                if (listener != null)
                    listener.formatFailed(errorMessage);
                return false;
            }
        } catch (IOException e) {
            errorMessage = e.getMessage();
            if (listener != null)
                listener.formatFailed(errorMessage);
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            errorMessage = "Format interrupted.";
            if (listener != null)
                listener.formatFailed(errorMessage);
            return false;
        }

        // 100% and completion are reported only when no exception was caught in the try block.
        if (listener != null) {
            listener.updateFormatProgress(100);
            listener.formatFinished();
        }

        return true;
    }

    /**
     * Returns the firmware version of the connected XBee device.
     *
     * @return The firmware version. {@code null} if error.
     */
    public String getFirmwareVersion() {

        if (!prepareCommandMode())
            return null;

        try {
            // Surrounding whitespace and the trailing carriage return are trimmed from the reply.
            String command = String.format("ATVR\r");
            port.writeData(command.getBytes());

            String response = readResponse(1000);
            if (response == null) {
                errorMessage = "Timeout reading data.";
                return null;
            }
            // Check error.
            if (Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", response)) {
                errorMessage = buildErrorMessage("Error getting the file system info", response);
                return null;
            }

            return response.trim();
        } catch (IOException e) {
            errorMessage = e.getMessage();
            return null;
        }
    }

    /**
     * Returns the hardware version of the connected XBee device.
     *
     * @return The hardware version.  {@code null} if error.
     */
    public String getHardwareVersion() {

        if (!prepareCommandMode())
            return null;

        try {
            String command = String.format("ATHV\r");
            port.writeData(command.getBytes());

            String response = readResponse(1000);
            if (response == null) {
                errorMessage = "Timeout reading data.";
                return null;
            }
            // Check error.
            if (Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", response)) {
                errorMessage = buildErrorMessage("Error getting the file system info", response);
                return null;
            }

            return response.trim();
        } catch (IOException e) {
            errorMessage = e.getMessage();
            return null;
        }
    }

    /**
     * Polls the session every 50 ms and blocks the calling thread. It returns only when the
     * session reaches ABORT or END; it has no timeout of its own. Progress is reported only after
     * the TRANSFER state is seen, and only when the percentage rises.
     */
    private void monitorTransfer(IFileSystemListener listener, SerialFileTransferSession.State lastState, YmodemSession session, boolean sending) {
        boolean transferInProgress = false;
        boolean finished = false;
        int percent = -1;
        while (!finished) {
            // Check for state change.
            if (session.getState() != lastState) {
                lastState = session.getState();
                if (listener != null)
                    listener.stateChanged(lastState);
                // Every state change is passed to the listener before it is handled here. Only
                // ABORT and END end the loop.
                switch (lastState) {
                    case ABORT:
                        if (listener != null)
                            listener.transferFailed(session.getCurrentStatus());
                        finished = true;
                        break;
                    case END:
                        if (listener != null) {
                            listener.updateProgress(100);
                            listener.transferFinished();
                        }
                        finished = true;
                        break;
                    case TRANSFER:
                        transferInProgress = true;
                        if (listener != null)
                            listener.transferStarted(sending);
                        break;
                    default:
                        break;
                }
            }
            if (finished)
                break;

            // Update percent.
            if (listener != null && transferInProgress) {
                // The percentage is cut to an int, so progress moves in whole steps. For example,
                // 42.9 reports 42.
                int newPercent = (int)session.getPercentComplete();
                if (newPercent > percent) {
                    percent = newPercent;
                    listener.updateProgress(percent);
                }
            }

            // Runs on every poll while the listener reports cancelled, so cancelTransfer is called
            // again every 50 ms until the session ends. The sender field is checked first; putFile
            // sets only the sender and getFile sets only the receiver.
            if (listener != null && listener.isCanceled()) {
                listener.subTask("Cancelling transfer...");
                if (sender != null)
                    sender.cancelTransfer(false);
                else if (receiver != null)
                    receiver.cancelTransfer(false);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Ignore it.
            }
        }
    }

    /**
     * Adds the error token and any text after it to the message. For example, "Error removing
     * element '/a'" with the reply "EPERM denied\r" gives "Error removing element '/a': EPERM
     * denied." If the reply does not match, only a full stop is added.
     */
    private static String buildErrorMessage(String message, String errorResponse) {
        String result = message;
        String pattern = "^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$";
        Pattern regex = Pattern.compile(pattern);
        Matcher m = regex.matcher(errorResponse);
        if (m.matches()) {
            result += ": " + m.group(2);
            if (m.group(3) != null)
                result += m.group(3);
        }
        result += ".";

        return result;
    }
}
