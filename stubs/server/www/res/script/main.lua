-- Resource update served by the stand-in: the game's start script.
print("sanguo")
