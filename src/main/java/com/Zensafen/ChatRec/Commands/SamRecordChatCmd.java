package com.Zensafen.ChatRec.Commands;

import com.Zensafen.ChatRec.Core.Main;
import com.Zensafen.ChatRec.Core.PlayerHandler;
import com.Zensafen.ChatRec.Record.RecordInstance;
import com.Zensafen.Samaritan.Core.Logic.AliasHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissibleBase;

/**
 * Handles /<label> with the subcommands start, stop, list, view, del/delete, fwd and help. Every
 * recording lives under SamFolder/<player UUID>/Recordings as <name>.rec.
 */
public class SamRecordChatCmd implements CommandExecutor 
{
	/**
	 * This copies Main.plugin once, when the class initialises. Any later reassignment of
	 * Main.plugin is not seen here.
	 */
	public static Main plugin = Main.plugin;
	
	/**
	 * Refusals that should be followed by the usage text return false; in Bukkit, returning false
	 * makes the server also print the command's usage text from plugin.yml. Every other path
	 * returns true.
	 */
	public boolean onCommand(CommandSender cs, Command cmd, String label, String[] args) 
	{
		// Ensure permission
		if (cs.hasPermission("samaritan.record"))
		{
			// Ensure CommandSender is a player
			if (cs instanceof Player)
			{
				// The cast is safe because the instanceof check above guards it.
				Player p = (Player) cs;

				// Check for too few arguments
				if (args.length > 0)
				{
					// Handle subcommand "start"
					if (args[0].equalsIgnoreCase("start"))
					{
						// Check file limit
						File f = new File(Main.SamFolder + "/" + p.getUniqueId().toString() + "/Recordings");
						
						// If we don't have the folder for our recordings, create it
						if (!f.exists())
							f.mkdirs();
						
						// A FileLimit of -1 turns the cap off. Otherwise a player who already has
						// FileLimit files cannot start another. For example, with a limit of 10
						// and 10 files present, the start is refused.
						if (f.listFiles().length >= Main.FileLimit && Main.FileLimit != -1)
						{
							// The count shown is taken again from the folder, so it matches the
							// number just compared.
							p.sendMessage(Main.SafePrefix + "\u00a74ERROR: \u00a76You have too many recordings! \u00a7e(\u00a7c" + f.listFiles().length + "\u00a7e) \u00a76Clear some space before you make another recording with \u00a7a/" + label + " del < file name>\u00a76.");
						}
						else
						{
							// Check permissions
							if (p.hasPermission("samaritan.record.start"))
							{
								// Check for no recordings in progress
								if (!RecordInstance.Recorders.containsKey(p.getUniqueId()))
								{
									// Check for inclusion of file name
									if (args.length > 1)
									{
										// Check for slashes or periods in the name
										if (!args[1].contains("/") && !args[1].toLowerCase().contains("."))
										{					
											// Start recording
											new RecordInstance(p, args[1]);
										}
										else
										{											
											// A name with no slash or period always resolves to
											// one file inside the player's own Recordings folder.
											// Keeping periods out also means the ".rec" suffix can
											// appear only at the end.
											p.sendMessage(Main.SafePrefix + "\u00a74ERROR: \u00a76You can't use periods or slashes in your filename.");
										}
									}
									else
									{
										// The name is required because it becomes the recording's
										// file name.
										p.sendMessage(Main.SafePrefix + "\u00a76Please specify a name for the recording. i.e. \u00a7a/" + label + " start My_Recording");
									}
								}
								else
								{
									// The Recorders map holds at most one active recording per
									// player UUID. That entry is what blocks a second start.
									p.sendMessage(Main.SafePrefix + "\u00a76You can only have one recording going at a time. Use \u00a7c/" + label + " stop\u00a76 to finish recording.");
								}
							}
							else
							{
								p.sendMessage("\u00a74Insufficient permissions.");
								// Only the start and stop permission failures return false early.
								// The other start refusals fall through to the final return.
								return false;
							}
						}
					}
					// Handle subcommand "stop"
					else if (args[0].equalsIgnoreCase("stop"))
					{
						// Check permission
						if (p.hasPermission("samaritan.record.start"))
						{
							// Check for existing recordings
							if (RecordInstance.Recorders.containsKey(p.getUniqueId()))
							{
								// Stop recording and save the file
								boolean saved = RecordInstance.Recorders.get(p.getUniqueId()).stopRecording();
								// stop is gated on the same samaritan.record.start permission as
								// start.
								if (saved)
									p.sendMessage(Main.SafePrefix + "\u00a7cSaved recording.");
								else
									p.sendMessage(Main.SafePrefix + "\u00a74ERROR: \u00a76Your recording could not be saved.");
								

								// The entry is removed only after stopRecording has run. Removing
								// it lets the player start a new recording later.
								RecordInstance.Recorders.remove(p.getUniqueId());
							}
							else
							{
								// This is reached when the player has no entry in Recorders,
								// whether or not the player was ever recording.
								p.sendMessage(Main.SafePrefix + "\u00a76You have no recordings going on right now. Use \u00a7c/" + label + " start (name)\u00a76 to create one.");
							}
						}
						else
						{
							p.sendMessage("\u00a74Insufficient permissions.");
							return false;
						}
					}
					// Handle subcommand "list"
					else if (args[0].equalsIgnoreCase("list"))
					{
						// Check for permission
						if (p.hasPermission("samaritan.record.list"))
						{
							// Get the folder holding our recordings
							File f = new File(Main.SamFolder + "/" + p.getUniqueId().toString() + "/Recordings");
							
							// If we don't have the folder for our recordings, create it
							if (!f.exists())
								f.mkdirs();
							
							// Check for files existence
							if (f.listFiles().length > 0)
							{
								// An empty folder gives the "No recordings found" reply instead of
								// an empty list.
								p.sendMessage(Main.SafePrefix + "\u00a7aThis is a list of all your recordings:");
								
								// Loop through all the files in the directory
								for (File fi: f.listFiles())
									// Remove the .rec suffix to display to user
									p.sendMessage("\u00a76- \u00a7c" + fi.getName().replace(".rec", ""));
							}
							else
							{
								// The folder is created above before it is listed, so a first-time
								// player gets this reply.
								p.sendMessage(Main.SafePrefix + "\u00a76No recordings found!");
							}
						}
						else
						{
							p.sendMessage("\u00a74Insufficient permissions.");
							return false;
						}
					}
					// Handle subcommand "view"
					else if (args[0].equalsIgnoreCase("view"))
					{
						// Check for permission
						if (p.hasPermission("samaritan.record.view"))
						{
							// Ensure names are specified
							if (args.length > 1)
							{
								// Keep the name inside the player's own folder
								if (args[1].contains("/") || args[1].contains("."))
								{
									// This is the same name rule start uses. Any name that could
									// have been created passes it, so the lookup stays inside the
									// player's folder.
									p.sendMessage(Main.SafePrefix + "\u00a74ERROR: \u00a76You can't use periods or slashes in your filename.");
									return false;
								}
								
								// Check for file existence
								File f = new File(Main.SamFolder + "/" + p.getUniqueId().toString() + "/Recordings/" + args[1] + ".rec");
								// The path is SamFolder/<uuid>/Recordings/<name>.rec. For example,
								// "My_Recording" maps to My_Recording.rec.
								if (f.exists())
								{	
									// Set up a FileInputStream to read the file
									FileInputStream fis = null;
									try {
										// FileNotFoundException can still occur if the file
										// vanishes or cannot be opened after the exists check.
										fis = new FileInputStream(f);
									} catch (FileNotFoundException e) {
										e.printStackTrace();
										return false;
									}
									
									// Create variables to read line by line
									try {
										// Tell the player we're beginning the recording
										p.sendMessage("\u00a73\u00a7l--- \u00a7bRecording Beginning");

										// The platform default charset is used to decode the file.
										BufferedReader br = new BufferedReader(new InputStreamReader(fis));
										
										// Each stored line is sent as its own chat message,
										// prefixed with a grey marker. An empty file sends only
										// the begin and end banners.
										String line;
										// Send each message to the player
										while ((line = br.readLine()) != null)
											p.sendMessage("\u00a77\u00bb \u00a7r" + line);
										
										// Tell the player we're ending the recording
										p.sendMessage("\u00a73\u00a7l--- \u00a7bRecording Ending");
									} catch (IOException e1) {
										// On a read error, any lines already sent stay in chat and
										// the end banner is skipped.
										e1.printStackTrace();
									} finally {
										// The file is closed after a read error too.
										try {
											fis.close();
										} catch (IOException e2) {
											e2.printStackTrace();
										}
									}
								}
								else
								{
									p.sendMessage(Main.SafePrefix + "\u00a74ERROR: \u00a76No recording by that name found!");
									return false;
								}
							}
							else
							{
								p.sendMessage(Main.SafePrefix + "\u00a74ERROR: Specify the file name you'd like to view.");
								return false;
							}
						}
						else
						{
							p.sendMessage("\u00a74Insufficient permissions.");
							return false;
						}
					}
					// Handle subcommand "delete"
					else if (args[0].equalsIgnoreCase("del") || args[0].equalsIgnoreCase("delete"))
					{
						// Check for permission
						if (p.hasPermission("samaritan.record.delete"))
						{
							// Ensure names are specified
							if (args.length > 1)
							{
								// Keep the name inside the player's own folder
								if (args[1].contains("/") || args[1].contains("."))
								{
									p.sendMessage(Main.SafePrefix + "\u00a74ERROR: \u00a76You can't use periods or slashes in your filename.");
									return false;
								}
								
								// Check for file existence
								File f = new File(Main.SamFolder + "/" + p.getUniqueId().toString() + "/Recordings/" + args[1] + ".rec");
								if (f.exists())
								{	
									// deleteQuietly reports failure through its return value and
									// does not throw.
									if (FileUtils.deleteQuietly(f))
									{
										p.sendMessage(Main.SafePrefix + "\u00a7eRecording \"\u00a75" + args[1] + "\u00a7e\" successfully deleted.");
									}
									else
									{
										p.sendMessage(Main.SafePrefix + "\u00a7eAn error occurred in deleting \"\u00a75" + args[1] + "\u00a7e\". Report this to the developer.");
									}
								}
								else
								{
									p.sendMessage(Main.SafePrefix + "\u00a74ERROR: \u00a76Recording \"\u00a7c" + args[1] + "\u00a76\"does not exist.");
								}
							}
							else
							{
								p.sendMessage(Main.SafePrefix + "\u00a74ERROR: \u00a76Please specify the recording you'd like to delete.");
							}
						}
						else
						{
							p.sendMessage("\u00a74Insufficient permissions.");
							return false;
						}						
					}
					// Handle subcommand "forward"
					else if (args[0].equalsIgnoreCase("fwd"))
					{
						// Check for permission
						if (p.hasPermission("samaritan.record.forward"))
						{
							// Check for all arguments
							if (args.length > 2)
							{
								// Keep the name inside the player's own folder
								if (args[1].contains("/") || args[1].contains("."))
								{
									p.sendMessage(Main.SafePrefix + "\u00a74ERROR: \u00a76You can't use periods or slashes in your filename.");
									return false;
								}
								
								// Check for file existence
								File f = new File(Main.SamFolder + "/" + p.getUniqueId().toString() + "/Recordings/" + args[1] + ".rec");
								if (f.exists())
								{	
									// Check for player existence
									if (PlayerHandler.isOnline(args[2]))
									{
										// Lookup by name succeeded in isOnline, so a player is
										// returned here.
										Player receiver = PlayerHandler.getOnlinePlayer(args[2]);
										// Check for permissions
										if (receiver.hasPermission("samaritan.record.receive.online"))
										{
											// Get the folder in which to send our files
											File dest = new File(Main.SamFolder + "/" + receiver.getUniqueId().toString() + "/Recordings/");
											
											// If we don't have the folder for this directory, create it
											if (!dest.exists())
												dest.mkdirs();
											
											// Copy the file to the other player as long as they're not itself
											try {
												if (!f.equals(dest) || p.equals(receiver))
												{
													// copyFileToDirectory creates the destination
													// directory if needed and copies the file into it.
													FileUtils.copyFileToDirectory(f, dest);
												}
												else
												{
													p.sendMessage(Main.SafePrefix + "\u00a74ERROR: \u00a76You can't send a recording to yourself!");
												}
											} catch (IOException e) {
												p.sendMessage(Main.SafePrefix + "\u00a74ERROR: \u00a76You can't send a recording to yourself!");
												return false;
											}
											
											// Tell the player we successfully sent it
											p.sendMessage(Main.SafePrefix + "\u00a7aRecording has been sent!");
											
											if (!receiver.hasPermission("samaritan.record.receive.offline"))
											{
												// Tell the other player they can view the recording
												receiver.sendMessage(Main.SafePrefix + "\u00a7a" + p.getName() + " \u00a7ejust sent you a chat recording called \"" + args[1] + "\"! Use \u00a7a/rec view" + "\u00a7e to see it.");
											}
										}
										else
										{
											p.sendMessage(Main.SafePrefix + "\u00a74ERROR: \u00a76This player is not allowed to receive chat recordings!");
										}
									}
									else if (args.length > 3 && args[3].equalsIgnoreCase("off"))
									{
										// Check for Samaritan
										if (Main.SamInstalled)
										{
											// Loop through all targets with alias
											for (UUID ou: AliasHandler.getByAlias(args[2]))
											{
												// Every UUID that carries the alias gets its own
												// permission check, copy and confirmation message.
												// An IOException on one of them stops the loop for
												// the rest.
												OfflinePlayer off = Bukkit.getOfflinePlayer(ou);
												// Check for permission
												if (new PermissibleBase(off).hasPermission("samaritan.record.receive.offline"))
												{
													// Handle main case (with copying and such)
													// Get directory to which we're sending
													File dest = new File(Main.SamFolder + "/" + ou.toString() + "/Recordings/");

													// Unlike the online path, the destination folder is
													// not created here first. copyFileToDirectory
													// creates it when it copies.
													try {
														// Copy the file to the other folder as long as we're not sending to ourselves
														if (!f.equals(dest) || p.equals(off))
														{
															FileUtils.copyFileToDirectory(f, dest);
														}
														else
														{
															p.sendMessage(Main.SafePrefix + "\u00a74ERROR: \u00a76You can't send a recording to yourself!");
														}
													} catch (IOException e) {
														p.sendMessage(Main.SafePrefix + "\u00a74ERROR: \u00a76You can't send a recording to yourself!");
														return false;
													}

													// Tell the player we successfully sent it
													p.sendMessage(Main.SafePrefix + "\u00a7aRecording has been sent!");
												}
												else
												{
													p.sendMessage(Main.SafePrefix + "\u00a74ERROR: \u00a76This player does not have permission to receive chat recordings offline.");
												}
											}
										}
										// Handle without Samaritan
										else
										{
											// Get offline target by username
											OfflinePlayer off = Bukkit.getOfflinePlayer(args[2]);
											// getOfflinePlayer by name always returns an object.
											// hasPlayedBefore is what separates real past players
											// from unknown names.
											UUID ou = off.getUniqueId();

											// Ensure player has played before
											if (off.hasPlayedBefore())
											{
												// Check for permission
												if (new PermissibleBase(off).hasPermission("samaritan.record.receive.offline"))
												{
													// Handle main case (with copying and such)
													// Get directory to which we're sending
													File dest = new File(Main.SamFolder + "/" + ou.toString() + "/Recordings/");

													try {
														// Copy the file to the other folder as long as we're not sending to ourselves
														if (!f.equals(dest) || p.equals(off))
														{
															FileUtils.copyFileToDirectory(f, dest);
														}
														else
														{
															p.sendMessage(Main.SafePrefix + "\u00a74ERROR: \u00a76You can't send a recording to yourself!");
														}
													} catch (IOException e) {
														p.sendMessage(Main.SafePrefix + "\u00a74ERROR: \u00a76You can't send a recording to yourself!");
														return false;
													}

													// Tell the player we successfully sent it
													p.sendMessage(Main.SafePrefix + "\u00a7aRecording has been sent!");
												}
												else
												{
													p.sendMessage(Main.SafePrefix + "\u00a74ERROR: \u00a76This player does not have permission to receive chat recordings offline.");
												}
											}
											else
											{
												// This is reached only for names that have never
												// joined.
												p.sendMessage(Main.SafePrefix + "\u00a74ERROR: \u00a76This player has never been on this server before!");
											}
										}
									}
									else
									{
										// The "off" flag is checked only when the recipient is not
										// online. For an online recipient, the flag is ignored.
										p.sendMessage(Main.SafePrefix + "\u00a74Player is not online. \u00a76Add \"off\" as a third argument to send to an offline player.");
										return false;
									}
								}
								else
								{
									p.sendMessage(Main.SafePrefix + "\u00a74ERROR: \u00a76Recording \"\u00a7c" + args[1] + "\u00a76\"does not exist.");
								}
							}
							else
							{
								// fwd needs at least a file name and a recipient, so three
								// arguments including "fwd".
								p.sendMessage(Main.SafePrefix + "\u00a74ERROR: \u00a76Please specify the recording you'd like to forward, and to whom. (\u00a7a/" + label + " fwd [filename] [recipient]" + "\u00a76)");
							}
						}
						else
						{
							p.sendMessage("\u00a74Insufficient permissions.");
							return false;
						}
					}
					else if (args[0].equalsIgnoreCase("help"))
					{
						p.sendMessage(Main.SafePrefix + "\u00a76Usages:");
						p.sendMessage("\u00a79- \u00a7d/" + label + " start (name) \u00a7a- Start recording.");
						p.sendMessage("\u00a79- \u00a7d/" + label + " stop \u00a7a- Stop and save recording.");
						p.sendMessage("\u00a79- \u00a7d/" + label + " list \u00a7a- Display all recordings.");
						p.sendMessage("\u00a79- \u00a7d/" + label + " view (name) \u00a7a- Display a recording in the chat.");
						p.sendMessage("\u00a79- \u00a7d/" + label + " del (name) \u00a7a- Delete a recording.");
						// The help text uses the same label the player typed, so it matches any
						// alias of the command.
						p.sendMessage("\u00a79- \u00a7d/" + label + " fwd (file) (name) (off) \u00a7a- Forwards a recording to a permitted player. Use the off flag if recipient isn't online.");
					}
					// Handle invalid arguments
					else
					{
						// Subcommand names are matched case-insensitively, so "START" works the
						// same as "start".
						p.sendMessage(Main.SafePrefix + "\u00a76Invalid arguments! Do \u00a7c/" + label + " help \u00a76for help.");
					}
				}
				else
				{
					p.sendMessage(Main.SafePrefix + "\u00a76Too few arguments! Do \u00a7c/" + label + " help \u00a76for help.");
				}
			}
			else
			{
				cs.sendMessage("\u00a74You must be a player to use this command.");
			}
		}
		else
		{
			cs.sendMessage("\u00a74You do not have permission to use this command.");
		}
		// Reached after successful subcommands and the refusals that need no usage text.
		return true;
	}

}
