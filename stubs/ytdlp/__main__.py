# Stand-in for the bundled engine res/raw/ytdlp (yt-dlp 2026.08.19, which no registry serves).
# It carries the layout and version that BundledEngine checks and hands every run on to the
# yt-dlp 2025.11.12 that the youtubedl-android library AAR ships; the host names that file in
# the LIBRARY_YTDLP environment variable.
import os
import sys

engine = os.environ["LIBRARY_YTDLP"]
os.execv(sys.executable, [sys.executable, engine] + sys.argv[1:])
